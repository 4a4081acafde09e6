// Stand-in for Minecraft (net.minecraft.client.particle.TextureSheetParticle): holds only what this mod calls.
package net.minecraft.client.particle;

public abstract class TextureSheetParticle extends net.minecraft.client.particle.Particle {
}

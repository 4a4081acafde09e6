// Stand-in for Minecraft (net.minecraft.client.particle.ParticleRenderType): holds only what this mod calls.
package net.minecraft.client.particle;

public class ParticleRenderType {
}

// Stand-in for Minecraft (net.minecraft.core.particles.ColorParticleOption): holds only what this mod calls.
package net.minecraft.core.particles;

public class ColorParticleOption implements net.minecraft.core.particles.ParticleOptions {
}

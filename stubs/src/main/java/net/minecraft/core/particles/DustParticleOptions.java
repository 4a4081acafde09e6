// Stand-in for Minecraft (net.minecraft.core.particles.DustParticleOptions): holds only what this mod calls.
package net.minecraft.core.particles;

public class DustParticleOptions implements net.minecraft.core.particles.ParticleOptions {
}

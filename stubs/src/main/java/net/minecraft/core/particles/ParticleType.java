// Stand-in for Minecraft (net.minecraft.core.particles.ParticleType): holds only what this mod calls.
package net.minecraft.core.particles;

public class ParticleType<T extends net.minecraft.core.particles.ParticleOptions> {
}

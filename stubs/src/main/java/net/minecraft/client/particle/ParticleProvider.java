// Stand-in for Minecraft (net.minecraft.client.particle.ParticleProvider): holds only what this mod calls.
package net.minecraft.client.particle;

public interface ParticleProvider<T extends net.minecraft.core.particles.ParticleOptions> {
}

// Stand-in for Minecraft (net.minecraft.core.particles.ParticleOptions): holds only what this mod calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}

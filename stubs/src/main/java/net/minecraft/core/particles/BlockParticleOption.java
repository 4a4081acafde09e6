// Stand-in for Minecraft (net.minecraft.core.particles.BlockParticleOption): holds only what this mod calls.
package net.minecraft.core.particles;

public class BlockParticleOption implements net.minecraft.core.particles.ParticleOptions {
}

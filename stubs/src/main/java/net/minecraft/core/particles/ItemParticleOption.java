// Stand-in for Minecraft (net.minecraft.core.particles.ItemParticleOption): holds only what this mod calls.
package net.minecraft.core.particles;

public class ItemParticleOption implements net.minecraft.core.particles.ParticleOptions {
}

// Stand-in for Minecraft (net.minecraft.core.particles.ParticleTypes): holds only what this mod calls.
package net.minecraft.core.particles;

public class ParticleTypes {
}

// Stand-in for Minecraft (net.minecraft.client.particle.Particle): holds only what this mod calls.
package net.minecraft.client.particle;

public abstract class Particle {
}

// Stand-in for Minecraft (net.minecraft.client.particle.SpriteSet): holds only what this mod calls.
package net.minecraft.client.particle;

public interface SpriteSet {
}

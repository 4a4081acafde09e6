// Stand-in for Minecraft (net.minecraft.world.Container): holds only what this mod calls.
package net.minecraft.world;

public interface Container {
}

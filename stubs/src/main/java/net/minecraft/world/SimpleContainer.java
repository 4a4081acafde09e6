// Stand-in for Minecraft (net.minecraft.world.SimpleContainer): holds only what this mod calls.
package net.minecraft.world;

public class SimpleContainer implements net.minecraft.world.Container {
}

// Stand-in for Minecraft (net.minecraft.world.level.ColorResolver): holds only what this mod calls.
package net.minecraft.world.level;

public class ColorResolver {
}

// Stand-in for Minecraft (net.minecraft.world.level.FoliageColor): holds only what this mod calls.
package net.minecraft.world.level;

public class FoliageColor {
}

// Stand-in for Minecraft (net.minecraft.world.level.block.FarmBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class FarmBlock {
}

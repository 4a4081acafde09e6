// Stand-in for Minecraft (net.minecraft.world.level.block.StainedGlassPaneBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class StainedGlassPaneBlock extends net.minecraft.world.level.block.IronBarsBlock {
}

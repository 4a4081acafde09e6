// Stand-in for Minecraft (net.minecraft.world.level.block.IronBarsBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class IronBarsBlock extends net.minecraft.world.level.block.Block {
}

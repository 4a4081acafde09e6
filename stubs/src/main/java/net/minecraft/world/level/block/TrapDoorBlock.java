// Stand-in for Minecraft (net.minecraft.world.level.block.TrapDoorBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class TrapDoorBlock extends net.minecraft.world.level.block.HorizontalDirectionalBlock {
}

// Stand-in for Minecraft (net.minecraft.world.level.block.DoorBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class DoorBlock extends net.minecraft.world.level.block.Block {
}

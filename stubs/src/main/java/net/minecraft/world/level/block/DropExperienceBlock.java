// Stand-in for Minecraft (net.minecraft.world.level.block.DropExperienceBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class DropExperienceBlock extends net.minecraft.world.level.block.Block {
}

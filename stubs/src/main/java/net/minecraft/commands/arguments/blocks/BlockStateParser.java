// Stand-in for Minecraft (net.minecraft.commands.arguments.blocks.BlockStateParser): holds only what this mod calls.
package net.minecraft.commands.arguments.blocks;

public class BlockStateParser {
}

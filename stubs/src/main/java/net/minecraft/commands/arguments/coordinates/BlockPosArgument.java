// Stand-in for Minecraft (net.minecraft.commands.arguments.coordinates.BlockPosArgument): holds only what this mod calls.
package net.minecraft.commands.arguments.coordinates;

public class BlockPosArgument {
}

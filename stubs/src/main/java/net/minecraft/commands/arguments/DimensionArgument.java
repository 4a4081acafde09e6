// Stand-in for Minecraft (net.minecraft.commands.arguments.DimensionArgument): holds only what this mod calls.
package net.minecraft.commands.arguments;

public class DimensionArgument {
}

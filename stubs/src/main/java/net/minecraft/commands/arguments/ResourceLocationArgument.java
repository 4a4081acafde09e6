// Stand-in for Minecraft (net.minecraft.commands.arguments.ResourceLocationArgument): holds only what this mod calls.
package net.minecraft.commands.arguments;

public class ResourceLocationArgument {
}

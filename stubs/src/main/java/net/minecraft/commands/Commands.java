// Stand-in for Minecraft (net.minecraft.commands.Commands): holds only what this mod calls.
package net.minecraft.commands;

public class Commands {
}

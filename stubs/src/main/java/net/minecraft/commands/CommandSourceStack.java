// Stand-in for Minecraft (net.minecraft.commands.CommandSourceStack): holds only what this mod calls.
package net.minecraft.commands;

public class CommandSourceStack implements net.minecraft.commands.SharedSuggestionProvider {
}

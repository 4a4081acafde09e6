// Stand-in for Minecraft (net.minecraft.commands.SharedSuggestionProvider): holds only what this mod calls.
package net.minecraft.commands;

public interface SharedSuggestionProvider {
}

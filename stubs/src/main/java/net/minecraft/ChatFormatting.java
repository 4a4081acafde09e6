// Stand-in for Minecraft (net.minecraft.ChatFormatting): holds only what this mod calls.
package net.minecraft;

public enum ChatFormatting {
    ;
}

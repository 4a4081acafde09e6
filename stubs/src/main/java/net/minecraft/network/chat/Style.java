// Stand-in for Minecraft (net.minecraft.network.chat.Style): holds only what this mod calls.
package net.minecraft.network.chat;

public enum Style {
    ;
}

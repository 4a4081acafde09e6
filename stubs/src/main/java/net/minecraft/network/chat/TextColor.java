// Stand-in for Minecraft (net.minecraft.network.chat.TextColor): holds only what this mod calls.
package net.minecraft.network.chat;

public class TextColor {
}

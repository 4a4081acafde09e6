// Stand-in for Minecraft (net.minecraft.network.chat.FormattedText): holds only what this mod calls.
package net.minecraft.network.chat;

public interface FormattedText {
}

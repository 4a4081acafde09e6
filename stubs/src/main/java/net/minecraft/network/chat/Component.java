// Stand-in for Minecraft (net.minecraft.network.chat.Component): holds only what this mod calls.
package net.minecraft.network.chat;

public interface Component extends net.minecraft.network.chat.FormattedText {
    public static class Serializer {
    }
}

// Stand-in for Minecraft (net.minecraft.network.chat.HoverEvent): holds only what this mod calls.
package net.minecraft.network.chat;

public class HoverEvent {
    public static class Action {
    }
    public static class ItemStackInfo {
    }
}

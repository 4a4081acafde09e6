// Stand-in for Minecraft (net.minecraft.network.chat.ClickEvent): holds only what this mod calls.
package net.minecraft.network.chat;

public class ClickEvent {
    public enum Action {
        ;
    }
}

// Stand-in for Minecraft (net.minecraft.client.multiplayer.ServerData): holds only what this mod calls.
package net.minecraft.client.multiplayer;

public class ServerData {
    public enum Type {
        ;
    }
}

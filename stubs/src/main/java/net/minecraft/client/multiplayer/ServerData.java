// Stand-in for Minecraft (net.minecraft.client.multiplayer.ServerData): holds only what this mod calls.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;
    private final Type type;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public enum Type {
        OTHER;
    }
}

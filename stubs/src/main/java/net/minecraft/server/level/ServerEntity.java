// Stand-in for Minecraft (net.minecraft.server.level.ServerEntity): holds only what this mod calls.
package net.minecraft.server.level;

public class ServerEntity {
}

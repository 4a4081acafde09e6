// Stand-in for Minecraft (net.minecraft.server.level.ServerChunkCache): holds only what this mod calls.
package net.minecraft.server.level;

public class ServerChunkCache {
}

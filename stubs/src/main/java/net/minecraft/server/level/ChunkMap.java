// Stand-in for Minecraft (net.minecraft.server.level.ChunkMap): holds only what this mod calls.
package net.minecraft.server.level;

public class ChunkMap {
}

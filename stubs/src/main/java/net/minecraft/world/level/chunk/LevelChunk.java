// Stand-in for Minecraft (net.minecraft.world.level.chunk.LevelChunk): holds only what this mod calls.
package net.minecraft.world.level.chunk;

public class LevelChunk extends net.minecraft.world.level.chunk.ChunkAccess {
}

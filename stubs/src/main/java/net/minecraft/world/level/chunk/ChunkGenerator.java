// Stand-in for Minecraft (net.minecraft.world.level.chunk.ChunkGenerator): holds only what this mod calls.
package net.minecraft.world.level.chunk;

public class ChunkGenerator {
}

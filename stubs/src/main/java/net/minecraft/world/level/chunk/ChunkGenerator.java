// Stand-in for Minecraft (net.minecraft.world.level.chunk.ChunkGenerator): holds only what this mod calls.
package net.minecraft.world.level.chunk;

/** The world's terrain generator; this stand-in generates no terrain, a level starts empty. */
public class ChunkGenerator {
}

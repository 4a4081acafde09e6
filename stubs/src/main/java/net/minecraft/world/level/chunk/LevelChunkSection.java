// Stand-in for Minecraft (net.minecraft.world.level.chunk.LevelChunkSection): holds only what this mod calls.
package net.minecraft.world.level.chunk;

public class LevelChunkSection {
}

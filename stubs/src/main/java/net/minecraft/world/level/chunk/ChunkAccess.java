// Stand-in for Minecraft (net.minecraft.world.level.chunk.ChunkAccess): holds only what this mod calls.
package net.minecraft.world.level.chunk;

public class ChunkAccess {
}

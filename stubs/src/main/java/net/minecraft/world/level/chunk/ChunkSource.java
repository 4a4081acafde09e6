// Stand-in for Minecraft (net.minecraft.world.level.chunk.ChunkSource): holds only what this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

/** Hands out a level's chunks and says which are loaded. */
public class ChunkSource {
    private Level level;

    protected ChunkSource() {
    }

    public ChunkSource(Level level) {
        this.level = level;
    }

    protected void setLevel(Level level) {
        this.level = level;
    }

    public boolean hasChunk(int x, int z) {
        return level != null && level.hasChunk(x, z);
    }

    /** A loaded chunk (one the level holds), or null; none is loaded here. */
    public LevelChunk getChunkNow(int x, int z) {
        return hasChunk(x, z) && level.chunkPositions().contains(net.minecraft.world.level.ChunkPos.asLong(x, z)) ? level.getChunk(x, z) : null;
    }
}

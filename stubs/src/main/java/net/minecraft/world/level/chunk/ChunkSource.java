// Stand-in for Minecraft (net.minecraft.world.level.chunk.ChunkSource): holds only what this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

/** Hands out a level's chunks and says which are loaded. */
public class ChunkSource {
    /** The chunks around a player that the server keeps loaded. */
    private static final int VIEW_DISTANCE = 10;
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

    /** A loaded chunk, or null: loaded are the chunks the level holds and those within view of a player; none is loaded here. */
    public LevelChunk getChunkNow(int x, int z) {
        if (!hasChunk(x, z)) return null;
        boolean loaded = level.chunkPositions().contains(net.minecraft.world.level.ChunkPos.asLong(x, z))
                || level.players().stream().anyMatch(p -> Math.max(Math.abs(p.chunkPosition().x - x), Math.abs(p.chunkPosition().z - z)) <= VIEW_DISTANCE);
        return loaded ? level.getChunk(x, z) : null;
    }
}

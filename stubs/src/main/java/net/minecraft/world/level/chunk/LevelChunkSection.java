// Stand-in for Minecraft (net.minecraft.world.level.chunk.LevelChunkSection): holds only what this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16x16 cube of a chunk, read and written through the level; x, y, z are local (0-15). */
public class LevelChunkSection {
    private final Level level;
    private final ChunkPos chunkPos;
    private final int sectionY;

    public LevelChunkSection(Level level, ChunkPos chunkPos, int sectionY) {
        this.level = level;
        this.chunkPos = chunkPos;
        this.sectionY = sectionY;
    }

    private BlockPos at(int x, int y, int z) {
        return new BlockPos(chunkPos.getMinBlockX() + (x & 15), (sectionY << 4) + (y & 15), chunkPos.getMinBlockZ() + (z & 15));
    }

    public BlockState getBlockState(int x, int y, int z) {
        return level.getBlockState(at(x, y, z));
    }

    /**
     * useLocks is ignored and the write goes straight to the level, while Minecraft's section
     * takes its container lock when it is true.
     */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        BlockPos p = at(x, y, z);
        BlockState old = level.getBlockState(p);
        level.setBlock(p, state, net.minecraft.world.level.block.Block.UPDATE_CLIENTS);
        return old;
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        return setBlockState(x, y, z, state, true);
    }

    public boolean hasOnlyAir() {
        for (int x = 0; x < 16; x++)
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++) if (!getBlockState(x, y, z).isAir()) return false;
        return true;
    }

    public boolean maybeHas(java.util.function.Predicate<BlockState> test) {
        return getStates().maybeHas(test);
    }

    /**
     * Each call builds a new snapshot from the level, while Minecraft returns the section's own
     * container.
     */
    public PalettedContainer<BlockState> getStates() {
        java.util.List<BlockState> all = new java.util.ArrayList<>(4096);
        for (int y = 0; y < 16; y++)
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++) all.add(getBlockState(x, y, z));
        return new PalettedContainer<>(all);
    }
}

// Stand-in for Minecraft (net.minecraft.world.level.chunk.ChunkAccess): holds only what this mod calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

/** A 16-wide column of a level: its blocks are the level's, its biomes are kept per 4x4x4 cell. */
public class ChunkAccess implements net.minecraft.world.level.BlockGetter {
    protected final Level level;
    protected final ChunkPos chunkPos;
    private final Map<Long, Holder<Biome>> biomes = new HashMap<>();
    private boolean unsaved;

    public ChunkAccess(Level level, ChunkPos chunkPos) {
        this.level = level;
        this.chunkPos = chunkPos;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return level.getFluidState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return level.getBlockEntity(pos);
    }

    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        BlockState old = level.getBlockState(pos);
        if (!level.setBlock(pos, state, net.minecraft.world.level.block.Block.UPDATE_CLIENTS | (isMoving ? net.minecraft.world.level.block.Block.UPDATE_MOVE_BY_PISTON : 0))) return null;
        unsaved = true;
        return old;
    }

    @Override
    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }

    public int getMaxBuildHeight() {
        return level.getMaxBuildHeight();
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    /** The y of the highest block of this kind in the column (x and z may be local or world). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return level.getHeight(type, chunkPos.getMinBlockX() + (x & 15), chunkPos.getMinBlockZ() + (z & 15)) - 1;
    }

    @Override
    public int getMinSection() {
        return getMinBuildHeight() >> 4;
    }

    @Override
    public int getSectionsCount() {
        return getHeight() >> 4;
    }

    @Override
    public int getSectionYFromSectionIndex(int index) {
        return getMinSection() + index;
    }

    /**
     * Each call builds new section views that read and write through the level, while Minecraft
     * returns the chunk's own stored section array.
     */
    public LevelChunkSection[] getSections() {
        LevelChunkSection[] out = new LevelChunkSection[getSectionsCount()];
        for (int i = 0; i < out.length; i++) out[i] = new LevelChunkSection(level, chunkPos, getSectionYFromSectionIndex(i));
        return out;
    }

    private static long cell(int qx, int qy, int qz) {
        return BlockPos.asLong(qx, qy, qz);
    }

    /** The biome of a 4x4x4 cell, in quarter coordinates; the level's biome where none was set. */
    public Holder<Biome> getNoiseBiome(int qx, int qy, int qz) {
        // Minecraft clamps qy to the build height and reads the section's biome container. This
        // stub instead looks up the exact cell in a map and falls back to the level's biome.
        Holder<Biome> b = biomes.get(cell(qx, qy, qz));
        return b != null ? b : level.getBiome(new BlockPos(qx << 2, qy << 2, qz << 2));
    }

    /** The biome set for that cell (quarter coordinates), or null. */
    public Holder<Biome> storedBiome(int qx, int qy, int qz) {
        return biomes.get(cell(qx, qy, qz));
    }

    public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler) {
        int qx0 = chunkPos.getMinBlockX() >> 2, qz0 = chunkPos.getMinBlockZ() >> 2;
        int qy0 = getMinBuildHeight() >> 2, qy1 = getMaxBuildHeight() >> 2;
        Map<Long, Holder<Biome>> filled = new HashMap<>();
        for (int qx = qx0; qx < qx0 + 4; qx++)
            for (int qz = qz0; qz < qz0 + 4; qz++)
                for (int qy = qy0; qy < qy1; qy++) filled.put(cell(qx, qy, qz), resolver.getNoiseBiome(qx, qy, qz, sampler));
        biomes.putAll(filled);
        unsaved = true;
    }

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }

    public boolean isUnsaved() {
        return unsaved;
    }
}

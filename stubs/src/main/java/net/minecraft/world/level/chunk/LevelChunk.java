// Stand-in for Minecraft (net.minecraft.world.level.chunk.LevelChunk): holds only what this mod calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk extends net.minecraft.world.level.chunk.ChunkAccess {
    public LevelChunk(Level level, ChunkPos pos) {
        super(level, pos);
    }

    public Level getLevel() {
        return level;
    }

    /** The block entities standing in this chunk, by position. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        Map<BlockPos, BlockEntity> out = new HashMap<>();
        for (var e : level.blockEntities().entrySet()) {
            BlockPos p = e.getKey();
            if (p.getX() >> 4 == chunkPos.x && p.getZ() >> 4 == chunkPos.z) out.put(p, e.getValue());
        }
        return out;
    }
}

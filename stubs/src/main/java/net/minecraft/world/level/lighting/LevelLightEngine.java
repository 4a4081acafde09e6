// Stand-in for Minecraft (net.minecraft.world.level.lighting.LevelLightEngine): holds only what this mod calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LightLayer;

/**
 * Light read straight from the blocks: sky light is 15 where nothing solid stands above, block light
 * is the strongest nearby emitter less its distance.
 */
public class LevelLightEngine {
    private static final int REACH = 15;
    private final BlockGetter level;

    public LevelLightEngine(BlockGetter level) {
        this.level = level;
    }

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        return layer == LightLayer.SKY ? this::skyLight : this::blockLight;
    }

    public int getRawBrightness(BlockPos pos, int skyDarken) {
        return Math.max(skyLight(pos) - skyDarken, blockLight(pos));
    }

    /**
     * Sky light here is 15 or 0, judged from the column above alone; Minecraft also spreads sky
     * light sideways under cover.
     */
    private int skyLight(BlockPos pos) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = pos.getY() + 1; y < level.getMaxBuildHeight(); y++) {
            var state = level.getBlockState(p.set(pos.getX(), y, pos.getZ()));
            if (!state.isAir() && state.canOcclude()) return 0;
        }
        return 15;
    }

    private int blockLight(BlockPos pos) {
        int best = level.getBlockState(pos).getLightEmission();
        // Light here passes through solid blocks, counted by Manhattan distance alone: a level-14
        // emitter 3 blocks away behind stone still gives 11.
        if (level instanceof net.minecraft.world.level.Level world) {
            for (var e : world.blockStates().entrySet()) {
                BlockPos q = e.getKey();
                int d = Math.abs(q.getX() - pos.getX()) + Math.abs(q.getY() - pos.getY()) + Math.abs(q.getZ() - pos.getZ());
                if (d < REACH) best = Math.max(best, e.getValue().getLightEmission() - d);
            }
            return best;
        }
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -REACH; dx <= REACH; dx++)
            for (int dy = -REACH; dy <= REACH; dy++)
                for (int dz = -REACH; dz <= REACH; dz++) {
                    int d = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
                    if (d == 0 || d >= REACH) continue;
                    int e = level.getBlockState(p.set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz)).getLightEmission();
                    if (e - d > best) best = e - d;
                }
        return best;
    }
}

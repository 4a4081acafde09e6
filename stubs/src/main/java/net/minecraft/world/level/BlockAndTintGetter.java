// Stand-in for Minecraft (net.minecraft.world.level.BlockAndTintGetter): holds only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.lighting.LevelLightEngine;

public interface BlockAndTintGetter extends BlockGetter {
    LevelLightEngine getLightEngine();

    default float getShade(Direction direction, boolean shade) {
        if (!shade) return 1.0F;
        return switch (direction) {
            case DOWN -> 0.5F;
            case NORTH, SOUTH -> 0.8F;
            case WEST, EAST -> 0.6F;
            default -> 1.0F;
        };
    }

    /**
     * Passes a null biome and does no blending, while Minecraft's client level resolves the colour
     * from the biomes around the position.
     */
    default int getBlockTint(BlockPos pos, ColorResolver resolver) {
        return resolver.getColor(null, pos.getX(), pos.getZ());
    }

    default int getBrightness(LightLayer layer, BlockPos pos) {
        return getLightEngine().getLayerListener(layer).getLightValue(pos);
    }

    default int getRawBrightness(BlockPos pos, int skyDarken) {
        return getLightEngine().getRawBrightness(pos, skyDarken);
    }

    default boolean canSeeSky(BlockPos pos) {
        return getBrightness(LightLayer.SKY, pos) >= 15;
    }
}

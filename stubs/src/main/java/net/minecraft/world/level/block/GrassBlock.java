// Stand-in for Minecraft (net.minecraft.world.level.block.GrassBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Extends SnowyDirtBlock, not SpreadingSnowyDirtBlock as in Minecraft, and has no spreading or
 * bonemeal logic.
 */
public class GrassBlock extends SnowyDirtBlock {
    public static final MapCodec<GrassBlock> CODEC = simpleCodec(GrassBlock::new);

    public GrassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends GrassBlock> codec() {
        return CODEC;
    }
}

/*
 * Atelier wall block with no state properties. When it is broken on the server and replaced by
 * air, it restores the state kept in CoinMemory, just as DonjonCoinBlock does.
 */
package com.dornetor.mod.dungeon.atelier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Mur d'atelier : une fois cassé, il rend le bloc d'origine mémorisé
 * dans CoinMemory.
 */
public class DonjonMurBlock extends Block {

    public DonjonMurBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos,
                            BlockState newState, boolean moved) {
        super.onRemove(state, level, pos, newState, moved);
        if (!(level instanceof ServerLevel lv)) return;
        // Changing state within the same block, or being replaced by a non-air block, leaves the
        // remembered state in CoinMemory.
        if (state.is(newState.getBlock()) || !newState.isAir()) return;
        BlockState was = CoinMemory.take(lv, pos);
        if (was == null) return;
        // Rend le bloc d'origine plus tard, si la case est restée vide
        BlockPos at = pos.immutable();
        // Deferred to a later server task; if the position is no longer air, the original is
        // dropped, since take already removed it.
        lv.getServer().execute(() -> {
            if (lv.getBlockState(at).isAir()) lv.setBlock(at, was, Block.UPDATE_ALL);
        });
    }
}

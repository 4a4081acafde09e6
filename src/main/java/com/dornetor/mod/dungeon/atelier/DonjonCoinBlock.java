/*
 * Atelier block with a "paire" property from 0 to 63. When it is broken on the server and air
 * takes its place, it takes the remembered state from CoinMemory. It then puts that state back on
 * a later server task, if the position is still air.
 */
package com.dornetor.mod.dungeon.atelier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Coin d'atelier, avec une paire numérotée de 0 à 63. Une fois cassé,
 * il rend le bloc d'origine mémorisé dans CoinMemory.
 */
public class DonjonCoinBlock extends Block {

    /**
     * 64 states per block, numbered 0 to 63; the default is 0.
     */
    public static final IntegerProperty PAIRE = IntegerProperty.create("paire", 0, 63);

    public DonjonCoinBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(PAIRE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(PAIRE);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos,
                            BlockState newState, boolean moved) {
        super.onRemove(state, level, pos, newState, moved);
        if (!(level instanceof ServerLevel lv)) return;
        // Changing state within the same block, or being replaced by a non-air block, keeps the
        // memory as it is.
        if (state.is(newState.getBlock()) || !newState.isAir()) return;
        // take removes the entry, so the original is restored at most once.
        BlockState was = CoinMemory.take(lv, pos);
        if (was == null) return;
        // Rend le bloc d'origine plus tard, si la case est restée vide
        BlockPos at = pos.immutable();
        // Runs later on the server thread; if something has filled the position by then, the
        // original is not placed, and it is lost because the entry is already gone.
        lv.getServer().execute(() -> {
            if (lv.getBlockState(at).isAir()) lv.setBlock(at, was, Block.UPDATE_ALL);
        });
    }
}

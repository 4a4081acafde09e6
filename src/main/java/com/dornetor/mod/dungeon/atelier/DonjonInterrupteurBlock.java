/*
 * Atelier block that can face any direction and faces up by default; it has no behavior of its own
 * beyond its state.
 */
package com.dornetor.mod.dungeon.atelier;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/** Interrupteur d'atelier, orienté (vers le haut par défaut). */
public class DonjonInterrupteurBlock extends Block {

    /**
     * Uses the vanilla FACING property, which covers all six directions including up and down.
     */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public DonjonInterrupteurBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.UP));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING);
    }
}

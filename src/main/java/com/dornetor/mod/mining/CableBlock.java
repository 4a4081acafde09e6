/*
 * The power cable: a thin six-way pipe that joins other cables and the machines that run on
 * current. MachineNetwork walks cables face to face from a machine's footprint to find the
 * generators, and writes POWERED on each cable it reached when the network carries current;
 * CableSight reads that flag and the six connection properties for its sparks and smoke.
 * powered(state) tells whether a block state is a machine that plugs into such a network.
 */
package com.dornetor.mod.mining;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Câble électrique : se relie aux câbles voisins et aux machines branchées au courant
 * (générateurs, machines électriques, machines modernisées). POWERED = le réseau est alimenté.
 */
public class CableBlock extends PipeBlock {

    public static final MapCodec<CableBlock> CODEC = simpleCodec(CableBlock::new);
    /** Écrit par MachineNetwork, seulement quand il change. */
    public static final BooleanProperty POWERED = BooleanProperty.create("powered");

    public CableBlock(BlockBehaviour.Properties properties) {
        // 0.125 = demi-épaisseur du câble (4 pixels de large).
        super(0.125F, properties);
        registerDefaultState(stateDefinition.any()
                .setValue(NORTH, false).setValue(EAST, false).setValue(SOUTH, false)
                .setValue(WEST, false).setValue(UP, false).setValue(DOWN, false)
                .setValue(POWERED, false));
    }

    @Override
    protected MapCodec<? extends PipeBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NORTH, EAST, SOUTH, WEST, UP, DOWN, POWERED);
    }

    /**
     * Machine qui se branche au courant : générateur, machine électrique, ou machine modernisée
     * (ELECTRIC). Faux pour tout autre bloc, câbles compris.
     */
    public static boolean powered(BlockState state) {
        return state.getBlock() instanceof MachineBlock mb
                && (mb.machine().producer() || mb.machine().electric() || state.getValue(MachineBlock.ELECTRIC));
    }

    /** Le câble se raccorde à ce voisin ? */
    private static boolean connects(BlockState neighbour) {
        return neighbour.getBlock() instanceof CableBlock || powered(neighbour);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return withConnections(ctx.getLevel(), ctx.getClickedPos(), defaultBlockState());
    }

    private static BlockState withConnections(BlockGetter level, BlockPos pos, BlockState state) {
        for (Direction d : Direction.values()) {
            state = state.setValue(PROPERTY_BY_DIRECTION.get(d), connects(level.getBlockState(pos.relative(d))));
        }
        return state;
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState neighbour, LevelAccessor level,
                                     BlockPos pos, BlockPos neighbourPos) {
        // Only the side that changed is recomputed; POWERED is left to MachineNetwork.
        return state.setValue(PROPERTY_BY_DIRECTION.get(dir), connects(neighbour));
    }
}

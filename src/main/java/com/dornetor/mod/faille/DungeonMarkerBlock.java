/*
 * An invisible placeholder left in room templates. Its KIND value says what FailleBuilder puts
 * there when it builds a Faille: 1 and 2 guards, 3 the boss, 4 a key spot, 5 a chest, 6 the exit,
 * 7 the arrival, 8 a sign, 9 to 12 other room features. The builder reads KIND and replaces the
 * marker with air before anything spawns, so the block is never seen in play; it has no shape
 * and counts as air.
 */
package com.dornetor.mod.faille;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Marqueur de donjon : invisible, sans collision. KIND = ce que le constructeur de faille y pose.
 */
public class DungeonMarkerBlock extends Block {

    /** Genre du marqueur, lu par FailleBuilder (0 = aucun). */
    public static final IntegerProperty KIND = IntegerProperty.create("kind", 0, 15);

    public DungeonMarkerBlock(BlockBehaviour.Properties p) {
        super(p);
        registerDefaultState(stateDefinition.any().setValue(KIND, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(KIND);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.empty();
    }
}

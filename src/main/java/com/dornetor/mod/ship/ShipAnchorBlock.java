/*
 * The anchor windlass of a ship. In the world it is a plain block with a low shape and no state;
 * aboard a launched ship, ShipEntity raises or drops the anchor when it is clicked, and the ship
 * renderer draws it from the capstan models, turning the top with the anchor chain.
 */
package com.dornetor.mod.ship;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Le cabestan de l'ancre : un clic à bord (cf. ShipEntity) relève ou jette l'ancre.
 */
public class ShipAnchorBlock extends Block {

    /** Socle et tambour du cabestan : 12 × 12 × 12 pixels, au centre. */
    private static final VoxelShape SHAPE = Block.box(2, 0, 2, 14, 12, 14);

    public ShipAnchorBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }
}

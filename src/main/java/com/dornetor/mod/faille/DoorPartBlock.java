/*
 * The filler block of a locked door. LockDoorBlock places it in every cell of the door rectangle
 * except the main one, removes it when the door opens and puts it back when it closes. It draws
 * nothing (the main block's entity renders the whole door) and has no outline, the same as the
 * main block, but a full collision box, so the closed door blocks the whole frame.
 */
package com.dornetor.mod.faille;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Cellule secondaire d'une porte verrouillée ({@link LockDoorBlock}) : invisible, sans contour,
 * collision pleine.
 */
public class DoorPartBlock extends Block {

    public DoorPartBlock(BlockBehaviour.Properties p) {
        super(p);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Rendu assuré par le bloc-entité du membre.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.empty();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.block();
    }
}

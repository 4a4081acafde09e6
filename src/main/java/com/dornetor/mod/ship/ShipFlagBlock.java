/*
 * Defines a slim post block that gives each placed copy its own ShipClothBlockEntity.
 */
package com.dornetor.mod.ship;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A thin flag pole block carrying a {@link ShipClothBlockEntity}. */
public class ShipFlagBlock extends Block implements EntityBlock {

	/**
	 * Four sixteenths square, centred in the cell, and one sixteenth short of full height.
	 */
	private static final VoxelShape SHAPE = Block.box(6, 0, 6, 10, 15, 10);

	public ShipFlagBlock(BlockBehaviour.Properties props) {
		super(props);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
		return SHAPE;
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new ShipClothBlockEntity(pos, state);
	}
}

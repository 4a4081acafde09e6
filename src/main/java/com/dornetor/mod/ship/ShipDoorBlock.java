/*
 * Builds a 3×3 door from a master block at the bottom of the middle column plus eight Part blocks.
 * getStateForPlacement refuses the placement unless the other eight cells can be replaced.
 * setPlacedBy then fills those cells with Parts whose CELL records their offset, and masterOf
 * reverses that offset so any Part can find the master. Clicking either kind of block ends in
 * toggle, which writes one OPEN value to all nine cells. Removing the master clears its Parts, and
 * removing a Part destroys the master, so the nine blocks go together.
 */
package com.dornetor.mod.ship;

import com.dornetor.mod.FoxBlocks;
import com.mojang.serialization.MapCodec;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Solid 3×3 door; clicking any cell opens/closes the whole door. Thin plate shape
 * aligned with the horizontal facing. Opening only drops the collision box.
 */
public class ShipDoorBlock extends HorizontalDirectionalBlock implements EntityBlock {

	public static final MapCodec<ShipDoorBlock> CODEC = simpleCodec(ShipDoorBlock::new);

	/** Shared (world) state of the whole door, present on every cell. */
	public static final BooleanProperty OPEN = BooleanProperty.create("open");
	/** Per-cell 0..8 (row-major: col + 3*row). Part-only. */
	public static final IntegerProperty CELL = IntegerProperty.create("cell", 0, 8);

	public ShipDoorBlock(BlockBehaviour.Properties props) {
		super(props);
		// SOUTH only applies if FACING is never set; getStateForPlacement always sets FACING from
		// the placer.
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH).setValue(OPEN, false));
	}

	@Override
	protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		// The master has no CELL property, so CELL may only be read on Part states.
		builder.add(FACING, OPEN);
	}

	/** Thin plate: 3/16 thick, full width, centred in the block across the facing axis. */
	static VoxelShape plate(Direction facing) {
		// Facing north or south puts the plate across Z, from 6.5 to 9.5 sixteenths; facing east
		// or west puts it across X. Either way it is 3 sixteenths thick.
		return facing.getAxis() == Direction.Axis.Z
				? Block.box(0, 0, 6.5, 16, 16, 9.5)
				: Block.box(6.5, 0, 0, 9.5, 16, 16);
	}

	/** Position of a cell: col in [0,2] along the wall (1 is the master's column), row in [0,2] up. */
	public static BlockPos cell(BlockPos master, Direction facing, int col, int row) {
		// A negative distance steps the other way: col 0 moves one step clockwise of the facing,
		// col 2 one step counter-clockwise, and row 2 two blocks up. Col 1, row 0 is the master
		// itself.
		return master.relative(facing.getCounterClockWise(), col - 1).above(row);
	}

	/** The master position that a (possibly cell-offset) door position belongs to. */
	public static BlockPos masterOf(Function<BlockPos, BlockState> get, BlockPos pos) {
		BlockState s = get.apply(pos);
		// Returns null when there is no state, when the block is neither a door nor a Part, or
		// when the computed position does not hold a ShipDoorBlock.
		if (s == null) return null;
		if (s.getBlock() instanceof ShipDoorBlock) return pos;
		if (!(s.getBlock() instanceof Part)) return null;
		int idx = s.getValue(CELL);
		Direction f = s.getValue(FACING);
		// Reverses cell(): CELL 5 gives col 2 and row 1, so the master is one step clockwise and
		// one block down.
		BlockPos master = pos.relative(f.getCounterClockWise(), -(idx % 3 - 1)).below(idx / 3);
		BlockState ms = get.apply(master);
		return ms != null && ms.getBlock() instanceof ShipDoorBlock ? master : null;
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
		return plate(state.getValue(FACING));
	}

	@Override
	protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
		// An open door loses only its collision, while getShape keeps the plate, so an open door
		// can still be targeted and clicked shut.
		return state.getValue(OPEN) ? Shapes.empty() : plate(state.getValue(FACING));
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext ctx) {
		// Opposite to where the placer looks, so the door faces them.
		Direction facing = ctx.getHorizontalDirection().getOpposite();
		BlockPos p = ctx.getClickedPos();
		for (int row = 0; row < 3; row++)
			for (int col = 0; col < 3; col++) {
				BlockPos c = cell(p, facing, col, row);
				// The clicked cell is skipped because the master goes there. Any other blocked
				// cell returns null, which cancels placement before any block is set.
				if (!c.equals(p) && !ctx.getLevel().getBlockState(c).canBeReplaced(ctx)) return null;
			}
		return defaultBlockState().setValue(FACING, facing);
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity by, ItemStack stack) {
		if (level.isClientSide) return;
		Direction facing = state.getValue(FACING);
		for (int row = 0; row < 3; row++)
			for (int col = 0; col < 3; col++) {
				if (col == 1 && row == 0) continue; // master is placed by the vanilla flow
				// Each Part stores col + 3 * row, the index masterOf decodes, and starts closed to
				// match the new master.
				level.setBlock(cell(pos, facing, col, row),
						FoxBlocks.SHIP_DOOR_PART.get().defaultBlockState().setValue(FACING, facing)
								.setValue(CELL, col + 3 * row).setValue(OPEN, false), 3);
			}
	}

	static void toggle(Level level, BlockPos master, Player by) {
		BlockState ms = level.getBlockState(master);
		if (!(ms.getBlock() instanceof ShipDoorBlock)) return;
		// Every Part is set to the master's flipped value rather than flipping its own, so cells
		// that are out of step come back in line.
		boolean next = !ms.getValue(OPEN);
		Direction facing = ms.getValue(FACING);
		level.setBlock(master, ms.setValue(OPEN, next), 3);
		for (int row = 0; row < 3; row++)
			for (int col = 0; col < 3; col++) {
				BlockPos c = cell(master, facing, col, row);
				BlockState cs = level.getBlockState(c);
				// Cells that no longer hold a Part are skipped, so a partly broken door still
				// toggles what remains.
				if (cs.getBlock() instanceof Part)
					level.setBlock(c, cs.setValue(OPEN, next), 3);
			}
		level.playSound(null, master, next ? SoundEvents.WOODEN_DOOR_OPEN : SoundEvents.WOODEN_DOOR_CLOSE,
				SoundSource.BLOCKS, 1.0F, 0.8F);
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		if (!level.isClientSide) toggle(level, pos, player);
		// Only the server toggles, but sidedSuccess still reports success on the client so the
		// hand swings there.
		return InteractionResult.sidedSuccess(level.isClientSide);
	}

	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
		// The block check ignores pure state changes, such as toggle rewriting OPEN, which would
		// otherwise wipe every Part. Each Part set to air runs Part.onRemove, which only destroys
		// a master that masterOf still finds as a ShipDoorBlock.
		if (!state.is(newState.getBlock()) && !level.isClientSide) {
			Direction facing = state.getValue(FACING);
			for (int row = 0; row < 3; row++)
				for (int col = 0; col < 3; col++) {
					BlockPos c = cell(pos, facing, col, row);
					if (level.getBlockState(c).getBlock() instanceof Part)
						level.setBlock(c, Blocks.AIR.defaultBlockState(), 3);
				}
		}
		super.onRemove(state, level, pos, newState, moved);
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		// Only the master has a block entity; Part does not implement EntityBlock.
		return new DoorBE(pos, state);
	}

	/** Block entity of the door master. */
	public static class DoorBE extends BlockEntity {
		public DoorBE(BlockPos pos, BlockState state) {
			super(FoxBlocks.SHIP_DOOR_BE.get(), pos, state);
		}
	}

	/** A non-master door cell; using it toggles the door, removing it destroys the master. */
	public static class Part extends HorizontalDirectionalBlock {
		public static final MapCodec<Part> CODEC = simpleCodec(Part::new);

		public Part(BlockBehaviour.Properties props) {
			super(props);
			registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH).setValue(OPEN, false).setValue(CELL, 0));
		}

		@Override
		protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
			return CODEC;
		}

		@Override
		protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
			builder.add(FACING, OPEN, CELL);
		}

		@Override
		protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
			return plate(state.getValue(FACING));
		}

		@Override
		protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
			return state.getValue(OPEN) ? Shapes.empty() : plate(state.getValue(FACING));
		}

		@Override
		protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
			BlockPos master = masterOf(level::getBlockState, pos);
			if (master != null && !level.isClientSide) toggle(level, master, player);
			// Without a master found, nothing toggles and PASS lets the interaction fall through.
			return master != null ? InteractionResult.sidedSuccess(level.isClientSide) : InteractionResult.PASS;
		}

		@Override
		protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
			if (!state.is(newState.getBlock()) && !level.isClientSide) {
				// For pos itself the lookup returns the removed state, so masterOf decodes this
				// Part's CELL and FACING rather than whatever now occupies pos.
				BlockPos master = masterOf(q -> q.equals(pos) ? state : level.getBlockState(q), pos);
				// Breaking the master with drops runs its own onRemove, which then clears the
				// remaining Parts.
				if (master != null) level.destroyBlock(master, true);
			}
			super.onRemove(state, level, pos, newState, moved);
		}
	}
}

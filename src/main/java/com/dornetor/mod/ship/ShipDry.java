/*
 * Works out a ship's enclosed interior from its block map and turns the ship's stored water amount
 * into a surface height. interior scans the bounding box and keeps a cell only when walled finds a
 * ship block in each of five directions.
 */
package com.dornetor.mod.ship;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** Helpers for the ship's waterproof interior and the water held in it. */
public final class ShipDry {

	private ShipDry() {
	}

	public static volatile boolean localFootOnShip;

	/** Number of layers in the hold. */
	public static final int HOLD_LAYERS = 3;

	/**
	 * The waterproof interior: every non-full cell inside the bounding box that has a ship block somewhere
	 * east, west, south, north and below it. Levels are capped at Y 4.
	 */
	public static Set<BlockPos> interior(Map<BlockPos, BlockState> blocks) {
		Set<BlockPos> out = new HashSet<>();
		if (blocks.isEmpty()) return out;
		int x0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z0 = Integer.MAX_VALUE, z1 = Integer.MIN_VALUE;
		int y0 = Integer.MAX_VALUE, ym = Integer.MIN_VALUE;
		for (BlockPos p : blocks.keySet()) {
			x0 = Math.min(x0, p.getX());
			x1 = Math.max(x1, p.getX());
			z0 = Math.min(z0, p.getZ());
			z1 = Math.max(z1, p.getZ());
			y0 = Math.min(y0, p.getY());
			ym = Math.max(ym, p.getY());
		}
		// Only cells strictly inside the box horizontally and above its lowest layer are tested,
		// so a wall can lie beyond them; layers above Y 4 are never included.
		for (int y = y0 + 1; y <= Math.min(ym, 4); y++)
			for (int x = x0 + 1; x < x1; x++)
				for (int z = z0 + 1; z < z1; z++) {
					BlockPos c = new BlockPos(x, y, z);
					BlockState here = blocks.get(c);
					// Full-block collision cells are hull; empty cells and thinner blocks stay
					// candidates.
					if (here != null && here.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO))
						continue;
					if (walled(blocks, c, Direction.EAST, x1 - x) && walled(blocks, c, Direction.WEST, x - x0)
							&& walled(blocks, c, Direction.SOUTH, z1 - z) && walled(blocks, c, Direction.NORTH, z - z0)
							&& walled(blocks, c, Direction.DOWN, y - y0))
						out.add(c);
				}
		return out;
	}

	private static boolean walled(Map<BlockPos, BlockState> blocks, BlockPos c, Direction d, int max) {
		BlockPos.MutableBlockPos cur = c.mutable();
		// Stops at the box edge, and any map entry counts, even a block without collision. For x0
		// = 0 and x = 1, WEST checks only x = 0.
		for (int i = 0; i < max; i++) {
			if (blocks.containsKey(cur.move(d))) return true;
		}
		return false;
	}

	/**
	 * Y of the held water surface, or -1000 when dry. Rises three blocks per water unit above the
	 * hold floor.
	 */
	public static float holdWaterTop(ShipEntity ship) {
		float water = ship.damage().water();
		// With holdFloor 0 and water 0.5 the surface is 1 + 0.5 * 3 = 2.5.
		if (water <= 0.002f) return -1000;
		float floor = ship.damage().holdFloor() + 1; // first layer above the hold floor
		return floor + water * 3.0f;
	}
}

/*
 * Keeps dropped items moving with a ship. Each nearby item is expressed in the ship's frame from
 * the previous call, then placed back with toWorld. Each call stores the pose that the next call
 * uses as its previous one. solidAt keeps items out of hull blocks, and deckTop finds the surface
 * below, where the server hands items to the deck.
 */
package com.dornetor.mod.ship;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Carries dropped items along with a ship: items near the ship keep their position relative to the
 * ship's previous pose, and items landing on a deck are captured by the ship's deck on the server.
 */
final class ShipItems {

	private ShipItems() {
	}

	/** How many blocks below an item {@link #deckTop} scans for a deck. */
	private static final int ABOVE = 5;

	/** Moves items near the ship from the ship's previous pose to its current one. */
	static void carry(ShipEntity ship) {
		double[] prev = ship.itemPose;
		ship.itemPose = new double[]{ship.getX(), ship.getY(), ship.getZ(), ship.getYRot()};
		// The first call only records the pose.
		if (prev == null) return;
		float r = ship.radius();
		AABB area = new AABB(ship.getX() - r, ship.getY() - 3, ship.getZ() - r,
				ship.getX() + r, ship.getY() + 20, ship.getZ() + r);
		for (ItemEntity ie : ship.level().getEntitiesOfClass(ItemEntity.class, area)) {
			Vec3 local = ShipEntity.toLocal(prev[0], prev[1], prev[2], (float) prev[3], ie.position());
			Vec3 lprev = ShipEntity.toLocal(prev[0], prev[1], prev[2], (float) prev[3],
					new Vec3(ie.xo, ie.yo, ie.zo));
			// An item that moved into a hull block this tick goes back to its previous XZ and loses its XZ speed.
			boolean wall = solidAt(ship, local) && !solidAt(ship, lprev);
			if (wall)
				local = new Vec3(lprev.x, local.y, lprev.z);
			double top = deckTop(ship, local);
			// Items with no solid ship block below them in the scanned column are not carried.
			if (Double.isNaN(top)) continue;
			// Items at the deck top (or arriving from above it) are captured by the deck, server only.
			boolean above = local.y <= top + 0.3 && (local.y >= top - 0.6 || lprev.y >= top - 0.05);
			// On the client, or when capture returns false, the item is carried instead.
			if (above && !ship.level().isClientSide && ship.deck().capture(ie, new Vec3(local.x, top, local.z)))
				continue;
			if (wall)
				ie.setDeltaMovement(0.0, ie.getDeltaMovement().y, 0.0);
			Vec3 w = ship.toWorld(local.x, local.y, local.z);
			ie.setPos(w.x, w.y, w.z);
		}
	}

	/** True if a ship block's collision shape contains the point 0.1 or 0.3 above this local position. */
	private static boolean solidAt(ShipEntity ship, Vec3 local) {
		// Testing 0.1 and 0.3 above the item stops an item resting exactly on a top face from
		// counting as inside.
		for (double lift : new double[]{0.1, 0.3}) {
			double y = local.y + lift;
			// X and Z are shifted by 0.5 to pick the block, while Y is floored directly. Local
			// (2.3, 1.0, -0.7) at lift 0.1 gives block (2, 1, -1) and the point (0.8, 0.1, 0.8)
			// within it.
			BlockPos b = new BlockPos(Mth.floor(local.x + 0.5), Mth.floor(y), Mth.floor(local.z + 0.5));
			BlockState s = ship.blocks.get(b);
			if (s == null)
				continue;
			VoxelShape vs = s.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
			if (vs.isEmpty())
				continue;
			double px = local.x + 0.5 - b.getX(), py = y - b.getY(), pz = local.z + 0.5 - b.getZ();
			for (AABB box : vs.toAabbs()) {
				if (box.contains(px, py, pz))
					return true;
			}
		}
		return false;
	}

	/** Top face of the first solid ship block at or below a local point, or NaN if none is found. */
	private static double deckTop(ShipEntity ship, Vec3 local) {
		int bx = Mth.floor(local.x + 0.5);
		int bz = Mth.floor(local.z + 0.5);
		// For local y 2.2 the scan runs from block 2 down to block -3. A slab at 1 with shape top
		// 0.5 returns 1.5, and blocks with empty collision shapes are skipped.
		for (int y = Mth.floor(local.y + 0.5); y >= Mth.floor(local.y) - ABOVE; y--) {
			BlockState s = ship.blocks.get(new BlockPos(bx, y, bz));
			if (s == null)
				continue;
			VoxelShape vs = s.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
			if (!vs.isEmpty())
				return y + vs.max(Direction.Axis.Y);
		}
		return Double.NaN;
	}
}

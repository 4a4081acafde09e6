/*
 * Builds two terrain features in a Bati, a hill and a lake, and returns a one-line summary of what
 * was placed. Each works in two passes: it first scans a square around the centre and stores
 * per-column data in a HashMap keyed by a packed (x, z) long, then places blocks from that map.
 * The hill uses its height map to find steep columns, which get rock instead of grass and soil,
 * and then drops mossy boulders on the slopes. The lake carves water and a shore ring, then plants
 * sugar cane on shore columns that touch water. All random picks draw from b.rng and outlines are
 * shaped by b.noiseAt.
 */
package com.dornetor.mod.lieux;

import static com.dornetor.mod.lieux.Bati.st;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class Relief {

	private Relief() {
	}

	public static String colline(Bati b, int cx, int cz, int r, int h, boolean rocky) {
		double plateau = rocky ? 0.42 : 0.50;
		// The scan square reaches 30% past r so columns are still visited where noise stretches
		// the local radius rr beyond r.
		int R = (int) Math.ceil(r * 1.3);
		Map<Long, Integer> add = new HashMap<>();

		for (int dx = -R; dx <= R; dx++) {
			for (int dz = -R; dz <= R; dz++) {
				int x = cx + dx, z = cz + dz;
				double rr = r * (1.0 + 0.17 * b.noiseAt(x / 30.0, z / 30.0));
				double dn = Math.hypot(dx, dz) / rr;
				if (dn >= 1) continue;
				// t is 1 across the plateau and falls linearly to 0 at the edge; non-rocky, dn
				// 0.75 gives t 0.5 and the smoothstep below keeps s at 0.5.
				double t = dn <= plateau ? 1.0 : 1.0 - (dn - plateau) / (1.0 - plateau);
				double s = t * t * (3 - 2 * t);
				// The exponent lifts mid-slope values so the flanks rise faster, for example s 0.5
				// becomes about 0.64.
				if (rocky) s = Math.pow(s, 0.65); // profil abrupt
				// Slopes get coarser, stronger noise (amplitude 1.8) than the plateau (0.5), so
				// the flanks are bumpier than the top.
				double hh = h * s + (dn > plateau ? b.noiseAt(x / 9.0, z / 9.0) * 1.8 : b.noiseAt(x / 12.0, z / 12.0) * 0.5);
				int k = (int) Math.round(hh);
				// Only positive heights are stored, so the map holds exactly the hill's columns
				// and later lookups treat a missing key as height 0.
				if (k > 0) add.put(key(x, z), k);
			}
		}

		for (var e : add.entrySet()) {
			int x = (int) (e.getKey() >> 32), z = e.getKey().intValue();
			int k = e.getValue();
			int steep = 0;
			// steep is the largest drop to a horizontal neighbour; a rim column of height 3 beside
			// an unstored neighbour drops 3 and turns to rock even on a non-rocky hill.
			for (Direction d : Direction.Plane.HORIZONTAL)
				steep = Math.max(steep, k - add.getOrDefault(key(x + d.getStepX(), z + d.getStepZ()), 0));
			boolean rock = steep >= (rocky ? 2 : 3);

			int g = b.ground(x, z);
			// The block at g-1 becomes dirt and k blocks are stacked above it, so top = g-1+k.
			int top = g - 1 + k;
			b.set(x, g - 1, z, st(Blocks.DIRT));
			for (int y = g; y <= top; y++) {
				int fromTop = top - y;
				// For a non-rock column of height 5 this gives grass on top, two dirt, then two
				// rock-body blocks; rock columns get rockTop and then rock body all the way down.
				b.set(x, y, z, fromTop == 0 ? (rock ? rockTop(b) : st(Blocks.GRASS_BLOCK))
						: fromTop <= 2 && !rock ? st(Blocks.DIRT) : rockBody(b));
			}
			if (!rock) {
				// Out of 60, nine give short grass, one a flower, one a fern and the rest nothing.
				int p = b.rng.nextInt(60);
				if (p < 9) b.set(x, top + 1, z, st(Blocks.SHORT_GRASS));
				else if (p == 9) b.set(x, top + 1, z, b.flower());
				else if (p == 10) b.set(x, top + 1, z, st(Blocks.FERN));
			}
		}

		// rochers moussus sur les pentes de la colline
		int boulders = 0;
		// r/3 is integer division, so a hill with r below 3 gets no boulders.
		for (int i = 0; i < r / 3; i++) {
			double a = b.rng.nextDouble() * Math.PI * 2;
			// Boulders land between 0.60r and 1.05r from the centre; spots outside the stored
			// columns are skipped and not counted.
			double d = r * (0.60 + b.rng.nextDouble() * 0.45);
			int x = cx + (int) Math.round(Math.cos(a) * d);
			int z = cz + (int) Math.round(Math.sin(a) * d);
			Integer k = add.get(key(x, z));
			if (k == null) continue;
			// The boulder sits one block above the column top; its 2×2 footprint can overhang
			// neighbouring columns, and each cell has a 1-in-3 chance of a second layer.
			int y = b.ground(x, z) - 1 + k + 1;
			for (int ox = 0; ox <= 1; ox++)
				for (int oz = 0; oz <= 1; oz++) {
					b.set(x + ox, y, z + oz, b.rng.nextBoolean() ? st(Blocks.MOSSY_COBBLESTONE) : rockBody(b));
					if (b.rng.nextInt(3) == 0)
						b.set(x + ox, y + 1, z + oz, b.rng.nextBoolean() ? st(Blocks.MOSS_BLOCK) : st(Blocks.MOSSY_COBBLESTONE));
				}
			boulders++;
		}
		return (rocky ? "colline rocheuse" : "colline") + " r" + r + " h" + h + ", " + boulders + " rochers";
	}

	public static String lac(Bati b, int cx, int cz, int rx, int rz, int depth) {
		int R = Math.max(rx, rz) + 10;
		int min = b.lv.getMinBuildHeight();
		Map<Long, Integer> beach = new HashMap<>();
		int water = 0;
		for (int dx = -R; dx <= R; dx++) {
			for (int dz = -R; dz <= R; dz++) {
				int x = cx + dx, z = cz + dz;
				// dn is the normalised elliptical distance perturbed by two noise scales; below 1
				// is water, 1 to 1.14 is shore, beyond that untouched.
				double dn = Math.hypot((double) dx / rx, (double) dz / rz)
						+ 0.13 * b.noiseAt(x / 16.0, z / 16.0) + 0.04 * b.noiseAt(x / 5.0, z / 5.0);
				if (dn >= 1.14) continue;
				int g = b.ground(x, z);
				int wy = g - 1;
				// dégage l'emprise au-dessus (arbres, fleurs, herbe…)
				for (int y = wy + 1; y <= wy + 2; y++) b.set(x, y, z, st(Blocks.AIR));
				if (dn < 1.0) { // eau
					// Depth ramps up from the rim and reaches the full value once dn is below
					// about 0.58; with depth 4 and dn 0.8 it is round(1.92) = 2.
					int dep = (int) Math.max(1, Math.round(depth * Math.min(1.0, (1.0 - dn) * 2.4)));
					dep = Math.min(dep, wy - min - 2); // garde un fond au-dessus du bas du monde
					for (int y = wy - dep + 1; y <= wy; y++) b.set(x, y, z, st(Blocks.WATER));
					// Deep cells (3 or more) get a floor of 40% gravel, 20% clay and 40% sand;
					// shallower cells always get sand.
					int p = b.rng.nextInt(10);
					b.set(x, wy - dep, z, dep >= 3
							? (p < 4 ? st(Blocks.GRAVEL) : p < 6 ? st(Blocks.CLAY) : st(Blocks.SAND))
							: st(Blocks.SAND));
					if (dep >= 3 && b.rng.nextInt(5) == 0)
						b.set(x, wy - dep + 1, z, st(Blocks.SEAGRASS));
					if (dep <= 2 && b.rng.nextInt(12) == 0)
						b.set(x, wy + 1, z, st(Blocks.LILY_PAD));
					water++;
				} else { // rive
					double n = b.noiseAt(x / 4.0, z / 4.0);
					b.set(x, wy, z, n > 0.35 ? st(Blocks.GRAVEL) : n < -0.5 ? st(Blocks.GRASS_BLOCK) : st(Blocks.SAND));
					b.set(x, wy - 1, z, st(Blocks.SAND));
					// Shore heights are collected so cane is placed only after every water block
					// exists, letting the neighbour test see water on any side.
					beach.put(key(x, z), wy);
				}
			}
		}
		// cannes à sucre sur les berges
		int canes = 0;
		for (var e : beach.entrySet()) {
			int x = (int) (e.getKey() >> 32), z = e.getKey().intValue();
			int wy = e.getValue();
			if (b.rng.nextInt(6) != 0) continue;
			boolean nearWater = false;
			// Only the four horizontal neighbours at the shore's own height are tested, and gravel
			// shore is left bare.
			for (Direction d : Direction.Plane.HORIZONTAL)
				if (b.get(x + d.getStepX(), wy, z + d.getStepZ()).is(Blocks.WATER)) nearWater = true;
			if (nearWater && !b.get(x, wy, z).is(Blocks.GRAVEL)) {
				int hgt = 1 + b.rng.nextInt(3);
				for (int y = wy + 1; y <= wy + hgt; y++) b.set(x, y, z, st(Blocks.SUGAR_CANE));
				canes++;
			}
		}
		// The reported size is the diameter on each axis, twice rx and rz.
		return "lac " + 2 * rx + "×" + 2 * rz + ", " + water + " colonnes d'eau, " + canes + " cannes";
	}

	/**
	 * x fills the high 32 bits and z the low 32; masking z stops a negative z from sign-extending
	 * over x, and callers decode with >> 32 and intValue().
	 */
	static long key(int x, int z) {
		return ((long) x << 32) | (z & 0xFFFFFFFFL);
	}

	/**
	 * Weights out of 20: stone 9, andesite 3, diorite 3, cobblestone 2, tuff 2, mossy cobblestone
	 * 1.
	 */
	static BlockState rockBody(Bati b) {
		return switch (b.rng.nextInt(20)) {
			case 0, 1, 2, 3, 4, 5, 6, 7, 8 -> st(Blocks.STONE);
			case 9, 10, 11 -> st(Blocks.ANDESITE);
			case 12, 13 -> st(Blocks.COBBLESTONE);
			case 14, 15 -> st(Blocks.TUFF);
			case 16 -> st(Blocks.MOSSY_COBBLESTONE);
			default -> st(Blocks.DIORITE);
		};
	}

	/**
	 * Weights out of 12: mossy cobblestone 3, stone 2, andesite 2, grass block 2, and moss,
	 * cobblestone and tuff 1 each.
	 */
	static BlockState rockTop(Bati b) {
		return switch (b.rng.nextInt(12)) {
			case 0, 1, 2 -> st(Blocks.MOSSY_COBBLESTONE);
			case 3, 4 -> st(Blocks.STONE);
			case 5, 6 -> st(Blocks.ANDESITE);
			case 7 -> st(Blocks.MOSS_BLOCK);
			case 8 -> st(Blocks.COBBLESTONE);
			case 9 -> st(Blocks.TUFF);
			default -> st(Blocks.GRASS_BLOCK);
		};
	}
}

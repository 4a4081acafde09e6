/*
 * Builds a 29 by 25 swamp site into the world through the shared Bati builder and returns a
 * one-line text summary of what it built. It centres a frame on the given column, sets it at the
 * median ground height and writes blocks in stages: a noise-driven floor, an elliptical pond, a
 * spruce gantry holding a chained slime cube, a rocky mound with a slime cascade, a vine-covered
 * arch, a furnished hut, a trapdoor tunnel to an underground room, and scattered plants. Every
 * random choice draws from the builder's single RandomSource, so the order of calls fixes the
 * result for a given seed. Later stages overwrite cells set earlier, and several depend on that.
 * For example, the room stage turns surface water back into mud above itself, and the ladder
 * replaces tunnel stone.
 */
package com.dornetor.mod.lieux;

import static com.dornetor.mod.lieux.Bati.facing;
import static com.dornetor.mod.lieux.Bati.hanging;
import static com.dornetor.mod.lieux.Bati.log;
import static com.dornetor.mod.lieux.Bati.slab;
import static com.dornetor.mod.lieux.Bati.st;
import static com.dornetor.mod.lieux.Bati.stairs;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class Marais {

    private Marais() {}

    /**
     * Cells are addressed in frame-local x and z. In b.set(f, x, y, z, …) the y is an offset from
     * the frame moved to ground, so y = -1 is the floor layer written at ground - 1 in step 1, and
     * y = 0 is the first air layer.
     */
    public static String marais(Bati b, int cx, int cz, Direction side) {
        RandomSource r = b.rng;
        final int W = 29, H = 25;
        Bati.Frame f0 = Bati.Frame.centered(cx, cz, 0, W, H, side);
        // The median of the rectangle's heights puts the site at a typical level, so a single
        // spike or pit does not lift or sink it.
        int ground = b.median(f0.rect());
        Bati.Frame f = f0.atY(ground);
        // This is set before any piece is built, so later builder calls that read the style see
        // MOUSSE.
        b.style = Pieces.Style.MOUSSE;

        // --- 1) sol : secteurs, profondeur, creux pour l'eau ---
        for (int x = 0; x < W; x++) for (int z = 0; z < H; z++) {
            int ax = f.x(x, z), az = f.z(x, z);
            int top = b.ground(ax, az);
            // Dirt is filled from the lower of top - 1 and ground - 3 up to ground - 2. With
            // ground 64 and top 60 it fills y 59 to 62 and closes the gap under the floor. With
            // top 70 it writes only y 61 to 62, and the air loop below clears the terrain above.
            for (int y = Math.min(top - 1, ground - 3); y <= ground - 2; y++) b.set(ax, y, az, st(Blocks.DIRT));
            // Dividing by 4 stretches the noise, so each floor type forms patches several blocks
            // wide instead of single cells.
            double noise = b.noiseAt(ax / 4.0, az / 4.0);
            boolean shoreOrWall = x == 0 || z == 0 || x == W - 1 || z == H - 1;
            BlockState floor;
            // Border cells never hold open water. A border cell with noise below -0.45 fails this
            // test and falls through to the mud branch, because its noise is also below -0.25.
            if (noise < -0.45D && !shoreOrWall) {
                floor = st(Blocks.WATER);
                b.set(ax, ground - 2, az, st(Blocks.MUD));
            } else if (noise < -0.25D) {
                floor = st(Blocks.MUD);
            } else if (noise < 0.0D) {
                floor = r.nextBoolean() ? st(Blocks.MOSS_BLOCK) : st(Blocks.GRASS_BLOCK);
            } else if (noise < 0.15D) {
                floor = r.nextInt(3) == 0 ? st(Blocks.PODZOL) : st(Blocks.COARSE_DIRT);
            } else {
                floor = st(Blocks.GRASS_BLOCK);
            }
            b.set(ax, ground - 1, az, floor);
            // The cell is cleared from ground up to 8 above the higher of the old surface and
            // ground, so hills standing over the site are removed.
            for (int y = ground; y <= Math.max(top, ground) + 8; y++) b.set(ax, y, az, st(Blocks.AIR));
            if (floor.is(Blocks.WATER) && r.nextInt(4) == 0) b.set(ax, ground, az, st(Blocks.LILY_PAD));
        }
        b.cores.add(Bati.Core.rect(f.rect(), ground));

        // --- 2) la MARE ENCHANTEE : ellipse verte, algues, nénuphars ---
        final double mcx = 19.0D, mcz = 15.0D, rx = 6.0D, rz = 4.5D;
        for (int x = 11; x <= 27; x++) {
            for (int z = 9; z <= 22; z++) {
                // d is the normalised ellipse distance plus a noise wobble. The centre (19, 15)
                // gives d close to 0, and (25, 15) gives 1 plus noise. Cells with d up to 1 become
                // pond, cells from 1 to 1.35 become the rim, and the rest are skipped. The loop
                // bounds reach a little past the 1.35 ring to allow for the wobble.
                double d = Math.pow((x - mcx) / rx, 2) + Math.pow((z - mcz) / rz, 2)
                        + b.noise(f.x(x, z) * 2, f.z(x, z) * 2) * 0.12D;
                if (d > 1.35D) continue;
                if (d > 1.0D) {
                    b.set(f, x, -1, z, r.nextBoolean() ? st(Blocks.MUD) : st(Blocks.MOSS_BLOCK));
                    // Sugar cane grows only on the inner part of the rim (d below 1.12), on one
                    // cell in three, and half of those get a second block.
                    if (d < 1.12D && r.nextInt(3) == 0) {
                        b.set(f, x, 0, z, st(Blocks.SUGAR_CANE));
                        if (r.nextBoolean()) b.set(f, x, 1, z, st(Blocks.SUGAR_CANE));
                    }
                } else {
                    // The pond is three blocks deep. The bed is slime two times in five, with
                    // froglight, moss or mud otherwise, and water or seagrass sits above it. The
                    // surface layer is set to air or a lily pad, which removes any plant placed
                    // there earlier.
                    b.set(f, x, -3, z, switch (r.nextInt(5)) {
                        case 0, 1 -> st(Blocks.SLIME_BLOCK);
                        case 2 -> st(Blocks.VERDANT_FROGLIGHT);
                        case 3 -> st(Blocks.MOSS_BLOCK);
                        default -> st(Blocks.MUD);
                    });
                    b.set(f, x, -2, z, r.nextInt(5) == 0 ? st(Blocks.SEAGRASS) : st(Blocks.WATER));
                    b.set(f, x, -1, z, st(Blocks.WATER));
                    b.set(f, x, 0, z, r.nextInt(6) == 0 ? st(Blocks.LILY_PAD) : st(Blocks.AIR));
                }
            }
        }

        // --- 3) portique de sapin : deux poteaux et une poutre ---
        final int bx = 15;
        // Two posts stand at z 11 and z 19, each on a cobblestone footing and nine blocks tall,
        // with cobblestone stairs on both sides at ground level. The beam at y 9 runs from z 10 to
        // 20, so it overhangs each post by one block.
        for (int side2 : new int[] {11, 19}) {
            b.set(f, bx, -1, side2, st(Blocks.COBBLESTONE));
            for (int y = 0; y <= 8; y++) b.set(f, bx, y, side2, log(Blocks.SPRUCE_LOG, Direction.Axis.Y));
            b.set(f, bx - 1, 0, side2, stairs(Blocks.COBBLESTONE_STAIRS, Direction.EAST, false));
            b.set(f, bx + 1, 0, side2, stairs(Blocks.COBBLESTONE_STAIRS, Direction.WEST, false));
        }
        for (int z = 10; z <= 20; z++) b.set(f, bx, 9, z, log(Blocks.SPRUCE_LOG, Direction.Axis.Z));
        b.set(f, bx, 8, 12, stairs(Blocks.SPRUCE_STAIRS, Direction.NORTH, true));
        b.set(f, bx, 8, 18, stairs(Blocks.SPRUCE_STAIRS, Direction.SOUTH, true));

        // --- 4) cube de slime suspendu au portique par des chaînes ---
        for (int z = 14; z <= 16; z += 2) for (int y = 7; y <= 8; y++) b.set(f, bx, y, z, st(Blocks.CHAIN));
        for (int x = bx - 1; x <= bx + 1; x++) for (int z = 14; z <= 16; z++) for (int y = 4; y <= 6; y++) {
            b.set(f, x, y, z, st(Blocks.SLIME_BLOCK));
        }
        for (int z = 14; z <= 16; z += 2) b.set(f, bx, 7, z, st(Blocks.CHAIN));
        // chaînes horizontales de part et d'autre du cube
        b.set(f, bx - 2, 5, 15, st(Blocks.CHAIN).setValue(BlockStateProperties.AXIS, Direction.Axis.X));
        b.set(f, bx + 2, 5, 15, st(Blocks.CHAIN).setValue(BlockStateProperties.AXIS, Direction.Axis.X));
        // The two hanging pieces sit under the beam's overhanging ends at z 10 and 20.
        b.set(f, bx, 8, 10, hanging());
        b.set(f, bx, 8, 20, hanging());

        // --- 5) butte rocheuse moussue ---
        for (int x = 22; x <= 27; x++) for (int z = 19; z <= 23; z++) {
            // The mound height is 7, minus half of how far x lies below 24, minus 1 on the edge
            // rows z 19 and 23, plus the rounded noise. For x = 22, z = 21 and noise 0.3, this
            // gives 7 - 1 - 0 + 0 = 6.
            int rise = 7 - Math.max(0, 24 - x) / 2 - (z == 23 || z == 19 ? 1 : 0)
                    + (int) Math.round(b.noise(f.x(x, z) * 3, f.z(x, z) * 3));
            for (int y = -1; y <= rise; y++) {
                BlockState mat;
                // Only the top layer gets moss or grass. The body is stone two times in five and
                // mossy cobblestone, tuff or andesite otherwise.
                if (y == rise) mat = r.nextBoolean() ? st(Blocks.MOSS_BLOCK) : st(Blocks.GRASS_BLOCK);
                else {
                    mat = switch (r.nextInt(5)) {
                        case 0 -> st(Blocks.MOSSY_COBBLESTONE);
                        case 1 -> st(Blocks.TUFF);
                        case 2 -> st(Blocks.ANDESITE);
                        default -> st(Blocks.STONE);
                    };
                }
                b.set(f, x, y, z, mat);
            }
            if (r.nextInt(3) == 0) {
                b.set(f, x, rise + 1, z, r.nextBoolean() ? st(Blocks.FERN) : st(Blocks.SHORT_GRASS));
            }
        }

        // --- 6) cascade de slime et de verre vert au pied de la butte ---
        for (int y = -1; y <= 6; y++) {
            // The column at (23, 18) sits just north of the mound's z = 19 edge. The random 0 or 1
            // shifts which heights become glass. At y = 2, a roll of 1 gives 3 % 3 = 0, so glass;
            // a roll of 0 gives slime.
            b.set(f, 23, y, 18, (y + r.nextInt(2)) % 3 == 0 ? st(Blocks.LIME_STAINED_GLASS) : st(Blocks.SLIME_BLOCK));
            // From y 3 upward, half the cells next to the column also get glass, which widens the
            // top of the fall.
            if (y >= 3 && r.nextBoolean()) b.set(f, 22, y, 18, st(Blocks.LIME_STAINED_GLASS));
        }
        for (int[] p : new int[][] {{22, 17}, {24, 17}, {23, 16}, {21, 18}}) {
            b.set(f, p[0], -1, p[1], r.nextBoolean() ? st(Blocks.SLIME_BLOCK) : st(Blocks.LIME_STAINED_GLASS));
        }

        // --- arche en ruine envahie de vignes ---
        int ax0 = 12, ax1 = 16, az = 1;
        for (int y = -1; y <= 5; y++) {
            b.set(f, ax0, y, az, y == -1 ? st(Blocks.STONE_BRICKS) : Lieux.chapelStone(b));
            if (y <= 4) b.set(f, ax1, y, az, y == -1 ? st(Blocks.STONE_BRICKS) : Lieux.chapelStone(b));
        }
        // The top row at y 6 spans ax0 to ax0 + 3 and ends in a slab. The right pillar gets only a
        // slab at y 5, so a gap stays between the two sides.
        b.set(f, ax0 + 1, 5, az, stairs(Blocks.STONE_BRICK_STAIRS, Direction.WEST, true));
        b.set(f, ax0 + 1, 6, az, st(Blocks.MOSSY_STONE_BRICKS));
        b.set(f, ax0 + 2, 6, az, st(Blocks.CHISELED_STONE_BRICKS));
        b.set(f, ax0, 6, az, st(Blocks.MOSSY_STONE_BRICKS));
        b.set(f, ax0 + 3, 6, az, slab(Blocks.MOSSY_STONE_BRICK_SLAB, false));
        b.set(f, ax1, 5, az, slab(Blocks.MOSSY_STONE_BRICK_SLAB, false));
        b.set(f, ax1 + 1, 0, az + 1, st(Blocks.MOSSY_COBBLESTONE));
        b.set(f, ax1 + 2, 0, az, slab(Blocks.MOSSY_STONE_BRICK_SLAB, false));
        b.banner(f, ax0 + 2, 6, az - 1, Direction.NORTH);
        // Each vine is placed in the air beside a pillar, with the face toward that pillar set.
        // Three sides grow with a two-in-three chance per block, the back side with one in two,
        // and the right pillar's vines stop at y 4 to match its height.
        for (int y = 1; y <= 5; y++) {
            if (r.nextInt(3) > 0) b.set(f, ax0 - 1, y, az, vine(Direction.EAST));
            if (r.nextInt(3) > 0) b.set(f, ax0, y, az - 1, vine(Direction.SOUTH));
            if (y <= 4 && r.nextInt(3) > 0) b.set(f, ax1 + 1, y, az, vine(Direction.WEST));
            if (y <= 4 && r.nextInt(2) == 0) b.set(f, ax1, y, az + 1, vine(Direction.NORTH));
        }

        // --- 7) cabane de l'alchimiste ---
        int cOx = 2, cOz = 4, cW = 9, cD = 7, cH = 1;
        // The sub-frame c starts at the hut's corner, (2, 4) in the site frame, so the furniture
        // below uses the hut's own coordinates.
        Bati.Frame c = f.sub(cOx, cOz, cW, cD);
        b.seat(c, 10);
        Pieces.house(b, c, cH, true, new Pieces.HouseOpts(0, 1, false, true, false, false));
        // atelier : chaudrons, alambics, fût, étagère à bougies
        b.set(c, 2, 0, 5, st(Blocks.WATER_CAULDRON).setValue(BlockStateProperties.LEVEL_CAULDRON, 3));
        b.set(c, 3, 0, 5, st(Blocks.BREWING_STAND));
        b.set(c, 4, 0, 5, facing(Blocks.BARREL, Direction.UP));
        b.set(c, 5, 0, 5, st(Blocks.BREWING_STAND));
        b.set(c, 6, 0, 5, st(Blocks.WATER_CAULDRON).setValue(BlockStateProperties.LEVEL_CAULDRON, 2));
        for (int x = 2; x <= 6; x++) {
            b.set(c, x, 1, 5, slab(Blocks.SPRUCE_SLAB, true));
            b.set(c, x, 2, 5, switch (x) {
                case 2, 5 -> st(Blocks.GREEN_CANDLE).setValue(CandleBlock.CANDLES, 3).setValue(CandleBlock.LIT, true);
                case 3 -> st(Blocks.LIME_STAINED_GLASS);
                case 4 -> st(Blocks.DECORATED_POT);
                default -> st(Blocks.LIME_CANDLE).setValue(CandleBlock.CANDLES, 2).setValue(CandleBlock.LIT, true);
            });
        }
        b.set(c, 7, 0, 3, st(Blocks.BOOKSHELF));
        b.set(c, 7, 1, 3, st(Blocks.BOOKSHELF));
        b.set(c, 7, 0, 4, st(Blocks.BOOKSHELF));
        // bloc de slime à l'intérieur + vignes le long d'un mur
        b.set(c, 2, 0, 2, st(Blocks.SLIME_BLOCK));
        for (int z = 0; z < 7; z++) {
            if (r.nextBoolean()) {
                // Local x = -1 is just outside the hut's west edge. Half the rows get a vine at y
                // 2, and half of those also get one at y 1.
                b.set(c, -1, 2, z, vine(Direction.EAST));
                if (r.nextBoolean()) b.set(c, -1, 1, z, vine(Direction.EAST));
            }
        }

        // --- 8) abords : boue, alambic dehors et lanternes sur poteaux ---
        for (int[] p : new int[][] {{9, 2}, {10, 2}, {11, 6}, {20, 8}, {8, 14}}) {
            b.set(f, p[0], -1, p[1], st(Blocks.MUD));
        }
        b.set(f, 9, 0, 2, facing(Blocks.BARREL, Direction.UP));
        b.set(f, 9, 1, 2, st(Blocks.BREWING_STAND));
        b.set(f, 10, 0, 2, st(Blocks.LIME_STAINED_GLASS));
        for (int[] p : new int[][] {{11, 6}, {20, 8}, {8, 14}}) {
            b.set(f, p[0], 0, p[1], st(Blocks.SPRUCE_FENCE));
            b.set(f, p[0], 1, p[1], st(Blocks.SPRUCE_FENCE));
            b.set(f, p[0], 2, p[1], st(Blocks.LANTERN));
        }

        // --- 9) trappe -> tunnel -> laboratoire souterrain ---
        int vx = 8, vz = 7;
        // The open trapdoor sits in the floor layer at (8, 7), inside the hut's footprint, above
        // the shaft.
        b.set(f, vx, -1, vz, st(Blocks.SPRUCE_TRAPDOOR).setValue(TrapDoorBlock.OPEN, true).setValue(TrapDoorBlock.FACING, Direction.SOUTH));
        // This mossy column on the north side of the shaft is the wall the south-facing ladder
        // leans against.
        for (int y = -6; y <= -2; y++) b.set(f, vx, y, vz - 1, st(Blocks.MOSSY_COBBLESTONE));
        // The tunnel runs from z 7 to 14 and is five blocks wide. Its three-wide hollow is open
        // from y -5 to -3, its floor at y -6 is lit by froglights three times in four, and its
        // other cells get cave stone. The shaft cells are also written here as stone or air before
        // the ladder replaces them.
        for (int z = vz; z <= 14; z++) for (int x = vx - 2; x <= vx + 2; x++) for (int y = -7; y <= -2; y++) {
            boolean cavity = Math.abs(x - vx) <= 1 && y >= -5 && y <= -3;
            boolean floor = Math.abs(x - vx) <= 1 && y == -6;
            b.set(f, x, y, z, cavity ? st(Blocks.AIR) : floor ? (r.nextInt(4) == 0 ? st(Blocks.SLIME_BLOCK) : st(Blocks.VERDANT_FROGLIGHT)) : caveStone(r));
        }
        // The room's hollow covers x 6 to 10 and z 15 to 18 and is open up to y -2, so the surface
        // floor at y -1 is its ceiling. It meets the tunnel hollow where z 14 joins z 15.
        for (int z = 15; z <= 19; z++) for (int x = 5; x <= 11; x++) {
            boolean cavity = x >= 6 && x <= 10 && z <= 18;
            for (int y = -7; y <= -2; y++) {
                boolean air = cavity && y >= -5;
                boolean floor = cavity && y == -6;
                b.set(f, x, y, z, air ? st(Blocks.AIR) : floor ? (r.nextInt(4) == 0 ? st(Blocks.SLIME_BLOCK) : st(Blocks.VERDANT_FROGLIGHT)) : caveStone(r));
            }
            // Floor water left here by step 1 would sit directly on the open room, so it is turned
            // into mud, and any lily pad above it is removed.
            if (b.get(f, x, -1, z).is(Blocks.WATER)) b.set(f, x, -1, z, st(Blocks.MUD));
            if (b.get(f, x, 0, z).is(Blocks.LILY_PAD)) b.set(f, x, 0, z, st(Blocks.AIR));
        }
        // The ladder is written after the tunnel so that it replaces the stone and air placed in
        // the shaft.
        for (int y = -5; y <= -2; y++) b.set(f, vx, y, vz, facing(Blocks.LADDER, Direction.SOUTH));
        // mobilier du laboratoire
        b.set(f, 6, -5, 18, st(Blocks.BREWING_STAND));
        b.set(f, 10, -5, 18, st(Blocks.BREWING_STAND));
        b.set(f, 7, -5, 18, st(Blocks.WATER_CAULDRON).setValue(BlockStateProperties.LEVEL_CAULDRON, 3));
        b.set(f, 9, -5, 18, facing(Blocks.BARREL, Direction.UP));
        b.set(f, 9, -4, 18, st(Blocks.GREEN_CANDLE).setValue(CandleBlock.CANDLES, 4).setValue(CandleBlock.LIT, true));
        b.set(f, 8, -5, 18, st(Blocks.SLIME_BLOCK));
        b.set(f, 8, -4, 18, st(Blocks.LIME_STAINED_GLASS));
        b.set(f, 6, -5, 15, st(Blocks.BOOKSHELF));
        b.set(f, 10, -5, 15, st(Blocks.BOOKSHELF));
        b.set(f, 8, -2, 17, hanging());

        // --- 10) végétation du marais ---
        for (int i = 0; i < 181; i++) {
            int x = r.nextInt(W), z = r.nextInt(H);
            if (!b.get(f, x, 0, z).isAir()) continue;
            BlockState under = b.get(f, x, -1, z);
            boolean wetNearby = false;
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                if (b.get(f, x + dir.getStepX(), -1, z + dir.getStepZ()).is(Blocks.WATER)) wetNearby = true;
            }
            if (under.is(Blocks.WATER)) continue;
            int roll = r.nextInt(10);
            if (wetNearby && (under.is(Blocks.GRASS_BLOCK) || under.is(Blocks.MUD) || under.is(Blocks.MOSS_BLOCK))
                    && roll < 4) {
                b.set(f, x, 0, z, st(Blocks.SUGAR_CANE));
                b.set(f, x, 1, z, st(Blocks.SUGAR_CANE));
            } else if (under.is(Blocks.GRASS_BLOCK) || under.is(Blocks.MOSS_BLOCK) || under.is(Blocks.PODZOL)) {
                switch (roll) {
                    case 0, 1 -> {
                        b.set(f, x, 0, z, st(Blocks.LILAC).setValue(DoublePlantBlock.HALF, DoubleBlockHalf.LOWER));
                        b.set(f, x, 1, z, st(Blocks.LILAC).setValue(DoublePlantBlock.HALF, DoubleBlockHalf.UPPER));
                    }
                    case 2, 3 -> b.set(f, x, 0, z, st(Blocks.ALLIUM));
                    case 4 -> {
                        b.set(f, x, 0, z, st(Blocks.LARGE_FERN).setValue(DoublePlantBlock.HALF, DoubleBlockHalf.LOWER));
                        b.set(f, x, 1, z, st(Blocks.LARGE_FERN).setValue(DoublePlantBlock.HALF, DoubleBlockHalf.UPPER));
                    }
                    case 5 -> b.set(f, x, 0, z, r.nextBoolean() ? st(Blocks.BROWN_MUSHROOM) : st(Blocks.RED_MUSHROOM));
                    case 6 -> b.set(f, x, 0, z, st(Blocks.MOSS_CARPET));
                    default -> b.set(f, x, 0, z, st(Blocks.SHORT_GRASS));
                }
            } else if (under.is(Blocks.MUD) && roll < 2) {
                b.set(f, x, 0, z, st(Blocks.MANGROVE_ROOTS));
            }
        }
        // These run after every block is placed. The path starts one row outside the frame at z =
        // -1, in front of the arch, and leads nine blocks away from the site.
        b.clearTrees(3);
        b.blend(6);
        b.path(f.x(14, -1), f.z(14, -1), f.x(14, -10), f.z(14, -10), 2);
        return "marais de l'alchimiste " + W + "×" + H + " : cabane, cube de slime enchaîné, mare verte, cascade de slime, arche, tunnel et laboratoire";
    }

    static BlockState vine(Direction side) {
        return st(Blocks.VINE).setValue(VineBlock.getPropertyForFace(side), true);
    }

    /**
     * The three outcomes are equally likely: mossy cobblestone on one draw in three, and otherwise
     * cobblestone or stone with equal chance.
     */
    static BlockState caveStone(RandomSource r) {
        return r.nextInt(3) == 0 ? st(Blocks.MOSSY_COBBLESTONE) : r.nextBoolean() ? st(Blocks.COBBLESTONE) : st(Blocks.STONE);
    }
}

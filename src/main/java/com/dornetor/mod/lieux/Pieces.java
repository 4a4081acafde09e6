/*
 * Builds the pieces of a generated village (houses, shops, barns, towers, workshops, plots, water
 * features and props) by writing block states through a shared Bati builder, mostly in Bati.Frame
 * local coordinates: ly 0 is the base level, ly -1 the foundation, and negative lz lies in front
 * of the façade at lz 0. Randomness comes from b.rng and materials from b.style. house() writes
 * walls, openings and furniture, then the roof through gableRoof, then a chimney; cottage and shop
 * only adjust HouseOpts around it. Later writes replace earlier ones, so step order matters, and
 * b.written checks keep blocks already placed.
 */
package com.dornetor.mod.lieux;

import com.dornetor.mod.FoxBlocks;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.RailShape;

import static com.dornetor.mod.lieux.Bati.leaves;
import static com.dornetor.mod.lieux.Bati.log;
import static com.dornetor.mod.lieux.Bati.slab;
import static com.dornetor.mod.lieux.Bati.st;
import static com.dornetor.mod.lieux.Bati.stairs;

/** Bibliothèque de pièces : maisons (palettes de style), échoppe, grange, tour de guet, centre de camp. */
public final class Pieces {
    /**
     * Only static members and nested types are used, so the private constructor keeps the class
     * from being instantiated.
     */
    private Pieces() {}

    static final Block ROOF = Blocks.DEEPSLATE_TILE_STAIRS;
    static final Block ROOF_SLAB = Blocks.DEEPSLATE_TILE_SLAB;
    static final Block TRIM = Blocks.SPRUCE_STAIRS;

    /* ------------------------------------------------------------------ */
    /*  STYLES — palettes coordonnées et harmonisées                        */
    /* ------------------------------------------------------------------ */
    public static final class Style {
        public final String name;
        /**
         * Palette slots: roof is the stair on roof slopes, roofSlab caps ridges, hip roofs and
         * lean-tos, trim replaces the roof stair at the gable overhangs, timber gives posts and
         * beams, timberStair the upside-down consoles, door the front door and floor the inside
         * flooring.
         */
        final Block roof, roofSlab, roofFull, trim, timber, timberStair, door, floor;
        /**
         * plaster and pw are parallel arrays: pw[i] is the relative weight of plaster[i].
         * plaster(Bati) needs them of equal length and needs a positive total, because the total
         * is the bound passed to nextInt.
         */
        private final Block[] plaster;
        private final int[] pw;

        /**
         * The arrays are stored as passed rather than copied, so a caller that changed them later
         * would change every draw of this style.
         */
        Style(String name, Block roof, Block roofSlab, Block roofFull, Block trim, Block timber,
              Block timberStair, Block door, Block floor, Block[] plaster, int[] pw) {
            this.name = name;
            this.roof = roof;
            this.roofSlab = roofSlab;
            this.roofFull = roofFull;
            this.trim = trim;
            this.timber = timber;
            this.timberStair = timberStair;
            this.door = door;
            this.floor = floor;
            this.plaster = plaster;
            this.pw = pw;
        }

        /** Enduit mural du style, tiré selon les poids. */
        public BlockState plaster(Bati b) {
            // Weighted pick: t is the sum of the weights, k a uniform draw below t, and each entry
            // subtracts its weight from k until k turns negative. For ARDOISE (70, 18, 12) a draw
            // of 75 leaves 5 after calcite and -13 after polished diorite, so diorite is chosen;
            // draws 0–69 give calcite, 70–87 diorite and 88–99 sandstone. Each call consumes one
            // draw, so neighbouring wall blocks can differ.
            int t = 0;
            for (int w : pw) t += w;
            int k = b.rng.nextInt(t);
            for (int i = 0; i < plaster.length; i++) if ((k -= pw[i]) < 0) return st(plaster[i]);
            // When pw matches plaster the loop always returns first, since k starts below the
            // total; this line only gives the method a value on every path.
            return st(plaster[0]);
        }

        /**
         * Arguments in order: roof stair, roof slab, full roof block, trim stair, timber log,
         * timber stair, door, floor, then the plaster blocks and their weights.
         */
        public static final Style ARDOISE = new Style("ardoise",
                Blocks.DEEPSLATE_TILE_STAIRS, Blocks.DEEPSLATE_TILE_SLAB, Blocks.DEEPSLATE_TILES,
                Blocks.OAK_STAIRS, Blocks.DARK_OAK_LOG, Blocks.DARK_OAK_STAIRS, Blocks.SPRUCE_DOOR,
                Blocks.SPRUCE_PLANKS,
                new Block[]{Blocks.CALCITE, Blocks.POLISHED_DIORITE, Blocks.SMOOTH_SANDSTONE},
                new int[]{70, 18, 12});

        public static final Style SAPIN = new Style("sapin",
                Blocks.SPRUCE_STAIRS, Blocks.SPRUCE_SLAB, Blocks.SPRUCE_PLANKS,
                Blocks.DARK_OAK_STAIRS, Blocks.DARK_OAK_LOG, Blocks.DARK_OAK_STAIRS,
                Blocks.DARK_OAK_DOOR, Blocks.OAK_PLANKS,
                new Block[]{Blocks.CALCITE, Blocks.WHITE_TERRACOTTA, Blocks.BIRCH_PLANKS},
                new int[]{50, 30, 20});

        public static final Style TORCHIS = new Style("torchis",
                Blocks.DARK_OAK_STAIRS, Blocks.DARK_OAK_SLAB, Blocks.DARK_OAK_PLANKS,
                Blocks.SPRUCE_STAIRS, Blocks.SPRUCE_LOG, Blocks.SPRUCE_STAIRS, Blocks.OAK_DOOR,
                Blocks.SPRUCE_PLANKS,
                new Block[]{Blocks.MUD_BRICKS, Blocks.PACKED_MUD, Blocks.SMOOTH_SANDSTONE},
                new int[]{45, 25, 30});

        public static final Style TUILES = new Style("tuiles",
                Blocks.BRICK_STAIRS, Blocks.BRICK_SLAB, Blocks.BRICKS,
                Blocks.DARK_OAK_STAIRS, Blocks.DARK_OAK_LOG, Blocks.DARK_OAK_STAIRS,
                Blocks.DARK_OAK_DOOR, Blocks.SPRUCE_PLANKS,
                new Block[]{Blocks.CALCITE, Blocks.WHITE_TERRACOTTA},
                new int[]{60, 40});

        public static final Style LAUZES = new Style("lauzes",
                Blocks.COBBLED_DEEPSLATE_STAIRS, Blocks.COBBLED_DEEPSLATE_SLAB, Blocks.COBBLED_DEEPSLATE,
                Blocks.SPRUCE_STAIRS, Blocks.SPRUCE_LOG, Blocks.SPRUCE_STAIRS, Blocks.SPRUCE_DOOR,
                Blocks.OAK_PLANKS,
                new Block[]{Blocks.CALCITE, Blocks.POLISHED_DIORITE, Blocks.WHITE_TERRACOTTA},
                new int[]{50, 30, 20});

        /** Masure à toit de pierre moussue et murs de planches ou de boue. */
        public static final Style MOUSSE = new Style("mousse",
                Blocks.MOSSY_COBBLESTONE_STAIRS, Blocks.MOSSY_COBBLESTONE_SLAB,
                Blocks.MOSSY_COBBLESTONE,
                Blocks.SPRUCE_STAIRS, Blocks.SPRUCE_LOG, Blocks.SPRUCE_STAIRS,
                Blocks.SPRUCE_DOOR, Blocks.SPRUCE_PLANKS,
                new Block[]{Blocks.SPRUCE_PLANKS, Blocks.MUD_BRICKS, Blocks.PACKED_MUD},
                new int[]{40, 35, 25});

        /** Styles tirés par {@link #random}, avec leurs poids dans {@code VW}. */
        static final Style[] VILLAGE = {ARDOISE, SAPIN, TORCHIS, TUILES, LAUZES};
        /**
         * Each weight belongs to the VILLAGE style at the same index. They sum to 100, so ARDOISE
         * comes out 34 times in 100 and LAUZES 14. MOUSSE is not in VILLAGE, so random never
         * returns it.
         */
        static final int[] VW = {34, 22, 18, 12, 14};

        /**
         * Same cumulative subtraction as plaster(Bati): a draw of 60 passes ARDOISE (60-34=26) and
         * SAPIN (26-22=4) and stops at TORCHIS (4-18<0). The closing return is reached only if VW
         * and VILLAGE fall out of step.
         */
        public static Style random(RandomSource r) {
            int t = 0;
            for (int w : VW) t += w;
            int k = r.nextInt(t);
            for (int i = 0; i < VILLAGE.length; i++) if ((k -= VW[i]) < 0) return VILLAGE[i];
            return ARDOISE;
        }
    }

    /* ------------------------------------------------------------------ */
    /*  TOITURES                                                           */
    /* ------------------------------------------------------------------ */
    static int gableRoof(Bati b, Bati.Frame f, int lx0, int lz0, int lx1, int lz1, int top,
                         boolean alongX, Block stair, Block slabB, Block trim,
                         Supplier<BlockState> gable) {
        // Two-sided roof over the footprint lx0..lx1, lz0..lz1, one layer per y from top upward.
        // Two eave lines, a and c, start one block outside the footprint on opposite sides and
        // move one step inward per layer, carrying stairs that face the ridge; where they meet, a
        // bottom slab caps it. alongX makes the eaves run along x, otherwise along z. Example
        // lz0=0, lz1=4: layers at a/c = -1/5, 0/4, 1/3, then 2/2 as a slab, so top+3 is returned.
        int y = top, k = 0;
        if (alongX) {
            int a = lz0 - 1, c = lz1 + 1;
            while (a <= c) {
                for (int lx = lx0 - 1; lx <= lx1 + 1; lx++) {
                    // The two end columns, one block past each gable wall, use the trim stair so
                    // the roof edges differ from the slopes.
                    boolean end = lx == lx0 - 1 || lx == lx1 + 1;
                    // With an odd span the lines meet on one row, which takes the slab. With an
                    // even span (lz0=0, lz1=5) they pass each other: the last layer is two stair
                    // rows back to back at 2/3 and no slab is placed.
                    if (a == c) b.set(f, lx, y, a, slab(slabB, false));
                    else {
                        b.set(f, lx, y, a, stairs(end ? trim : stair, Direction.SOUTH, false));
                        b.set(f, lx, y, c, stairs(end ? trim : stair, Direction.NORTH, false));
                    }
                }
                // Fills the gable walls at lx0 and lx1 strictly between this layer's stair rows,
                // clipped to the footprint. The first layer is skipped because the end walls
                // already stand at height top. gable.get() runs per block, so a plaster supplier
                // can vary along the wall.
                if (k > 0) for (int lz = Math.max(lz0, a + 1); lz <= Math.min(lz1, c - 1); lz++) {
                    b.set(f, lx0, y, lz, gable.get());
                    b.set(f, lx1, y, lz, gable.get());
                }
                a++; c--; y++; k++;
            }
        } else {
            // Same construction with the axes swapped: eaves step inward along x with east- and
            // west-facing stairs, and the gable walls stand at lz0 and lz1.
            int a = lx0 - 1, c = lx1 + 1;
            while (a <= c) {
                for (int lz = lz0 - 1; lz <= lz1 + 1; lz++) {
                    boolean end = lz == lz0 - 1 || lz == lz1 + 1;
                    if (a == c) b.set(f, a, y, lz, slab(slabB, false));
                    else {
                        b.set(f, a, y, lz, stairs(end ? trim : stair, Direction.EAST, false));
                        b.set(f, c, y, lz, stairs(end ? trim : stair, Direction.WEST, false));
                    }
                }
                if (k > 0) for (int lx = Math.max(lx0, a + 1); lx <= Math.min(lx1, c - 1); lx++) {
                    b.set(f, lx, y, lz0, gable.get());
                    b.set(f, lx, y, lz1, gable.get());
                }
                a++; c--; y++; k++;
            }
        }
        // y was raised once more after the last layer, so y - 1 is the height of the ridge slab or
        // of the last stair pair.
        return y - 1; // faîtage
    }

    /**
     * Four-sided roof: a ring of stairs one block outside the footprint shrinks by one on every
     * side per layer. The x-direction rows cover their whole length and own the corners, and the
     * z-direction columns skip those first and last cells. Unlike gableRoof it returns one above
     * its top layer. For the watch tower (footprint -1..5) the ring starts 9x9, shrinks to 7, 5
     * and 3, and ends with the single slab at (2, top+4, 2), so top+5 is returned for the flag.
     */
    static int hipRoof(Bati b, Bati.Frame f, int lx0, int lz0, int lx1, int lz1, int top,
                       Block stair, Block slabB) {
        int a0 = lx0 - 1, a1 = lx1 + 1, c0 = lz0 - 1, c1 = lz1 + 1;
        int y = top;
        while (a0 <= a1 && c0 <= c1) {
            // Once one dimension is down to a single line, which happens before the other on
            // oblong footprints, the remaining strip is laid as slabs and the loop ends after
            // raising y.
            if (a0 == a1 || c0 == c1) {
                for (int lx = a0; lx <= a1; lx++) for (int lz = c0; lz <= c1; lz++)
                    b.set(f, lx, y, lz, slab(slabB, false));
                y++;
                break;
            }
            for (int lx = a0; lx <= a1; lx++) {
                b.set(f, lx, y, c0, stairs(stair, Direction.SOUTH, false));
                b.set(f, lx, y, c1, stairs(stair, Direction.NORTH, false));
            }
            for (int lz = c0 + 1; lz <= c1 - 1; lz++) {
                b.set(f, a0, y, lz, stairs(stair, Direction.EAST, false));
                b.set(f, a1, y, lz, stairs(stair, Direction.WEST, false));
            }
            a0++; a1--; c0++; c1--; y++;
        }
        return y;
    }

    /* ------------------------------------------------------------------ */
    /*  PORTES / FENÊTRES / VOLETS                                         */
    /* ------------------------------------------------------------------ */
    static BlockState door(Block d, Direction facing, boolean upper) {
        // The hinge is always left; the caller must place the matching lower and upper halves, as
        // putDoor does.
        return st(d).setValue(DoorBlock.FACING, facing)
                .setValue(DoorBlock.HALF, upper ? DoubleBlockHalf.UPPER : DoubleBlockHalf.LOWER)
                .setValue(DoorBlock.HINGE, DoorHingeSide.LEFT);
    }

    /** Porte dans le mur sud. */
    static void putDoor(Bati b, Bati.Frame f, int lx, int lz, Block d) {
        // Both halves share the south facing and take ly 0 and 1 of the column, replacing whatever
        // the wall had there.
        b.set(f, lx, 0, lz, door(d, Direction.SOUTH, false));
        b.set(f, lx, 1, lz, door(d, Direction.SOUTH, true));
    }

    /**
     * Open top-half trapdoor facing north; house() places it one block in front of the façade
     * beside each window.
     */
    static BlockState shutter(Block trap) {
        return st(trap).setValue(TrapDoorBlock.FACING, Direction.NORTH)
                .setValue(TrapDoorBlock.OPEN, true).setValue(TrapDoorBlock.HALF, Half.TOP);
    }

    /* ------------------------------------------------------------------ */
    /*  MAISON — params composables (décorrélés de la taille)              */
    /* ------------------------------------------------------------------ */

    /**
     * Paramètres de forme d’une maison, à choisir indépendamment des cotes du cadre :
     * un rectangle allongé ne doit pas systématiquement mettre sa cheminée au fond ni
     * sa porte devant, et l’axe de faîte n’a pas à suivre le côté long.
     */
    public record HouseOpts(
            int doorOff,    // décalage de la porte par rapport au milieu de la façade
            int chimney,    // 0 aucune, +1 pignon droit, -1 pignon gauche, +2 à l'arrière
            boolean along,  // faîtage parallèle à la façade
            boolean shutters,
            boolean porch,
            boolean boxes
    ) {
        /**
         * Draws the shape from b.rng in a fixed order. The door moves ±2 only on façades at least
         * 9 wide, one time in three. Chimney: none with chance 1/9, back 2/9, each gable 1/3. The
         * ridge runs along the façade with chance 2/5 for one floor and 1/4 otherwise; any floors
         * value other than 1 takes the second branch. Shutters one in two, porch only on one floor
         * and one in three, flower boxes three in four. Short-circuits skip draws, so the rng used
         * depends on w and floors.
         */
        static HouseOpts random(Bati b, int w, int floors) {
            RandomSource r = b.rng;
            // la porte bouge surtout quand il y a de la place à gauche et à droite
            int off = w >= 9 && r.nextInt(3) == 0 ? (r.nextBoolean() ? 2 : -2) : 0;
            int ch = r.nextInt(9) == 0 ? 0 : (r.nextInt(4) == 0 ? 2 : (r.nextBoolean() ? 1 : -1));
            // faîtage parallèle à la façade : 2 sur 5 en plain-pied, 1 sur 4 à étage
            boolean along = r.nextInt(floors == 1 ? 5 : 4) < (floors == 1 ? 2 : 1);
            return new HouseOpts(off, ch, along, r.nextBoolean(), floors == 1 && r.nextInt(3) == 0,
                    r.nextInt(4) > 0);
        }

        /**
         * Copy with only the chimney replaced; the record is immutable, so callers must keep the
         * returned value.
         */
        HouseOpts withChimney(int c) {
            return new HouseOpts(doorOff, c, along, shutters, porch, boxes);
        }

        /**
         * Copy with only the door offset replaced.
         */
        HouseOpts withDoor(int d) {
            return new HouseOpts(d, chimney, along, shutters, porch, boxes);
        }
    }

    /** Maison dont les options de forme sont tirées au hasard. */
    public static int house(Bati b, Bati.Frame f, int floors, boolean timber) {
        // Options are drawn from the frame width, so the door can only shift on frames at least 9
        // wide.
        return house(b, f, floors, timber, HouseOpts.random(b, f.w, floors));
    }

    /**
     * Maison : rez-de-chaussée en pierre, étage optionnel à colombages (alternance
     * enduit/poutres) avec échelle intérieure, porte double-bloc, volets, jardinières,
     * toit à pignons et cheminée. {@code o} fixe la forme (cf. {@link HouseOpts}).
     * @return colonne locale de la porte
     */
    public static int house(Bati b, Bati.Frame f, int floors, boolean timber, HouseOpts o) {
        // Builds in layers: ground-floor shell, optional upper storey, porch or entrance canopy,
        // door and windows, furniture, roof, chimney. Each step overwrites the earlier ones, which
        // is how openings cut into finished walls and how the ladder opens the upper floor. The
        // returned value is the local door column.
        Style s = b.style;
        // cx is the façade middle and dx the door column, clamped to 2..w-3 so the door stays two
        // blocks from each corner. With w=7 and doorOff +2, cx+2=5 is cut to 4; with w=9 and
        // doorOff -2, dx is 2.
        int w = f.w, d = f.d, cx = w / 2;
        int dx = Math.max(2, Math.min(w - 3, cx + o.doorOff()));
        boolean two = floors == 2;
        // top is the highest wall row and the first roof layer: ly 3 for one floor, ly 7 for two.
        int top = two ? 7 : 3;
        // With two floors the upper storey and its roof start at lz -1, one block in front of the
        // ground-floor façade, so the floor, walls and roof all use fz as their front row.
        int fz = two ? -1 : 0;                       // gouttereau avant (débord 1er étage)

        // --- rez-de-chaussée ---
        for (int lx = 0; lx < w; lx++) for (int lz = 0; lz < d; lz++) {
            // Ground floor: foundation at ly -1, four wall rows ly 0..3 with timber logs at the
            // corners, b.rough() on the lowest row, and air inside to clear any terrain in the
            // footprint.
            boolean edge = lx == 0 || lz == 0 || lx == w - 1 || lz == d - 1;
            boolean corner = (lx == 0 || lx == w - 1) && (lz == 0 || lz == d - 1);
            b.set(f, lx, -1, lz, edge ? b.rough() : st(s.floor));  // base du rez posée sur le vrai sol
            for (int ly = 0; ly <= 3; ly++) {
                b.set(f, lx, ly, lz, !edge ? st(Blocks.AIR)
                        : corner ? log(s.timber, Direction.Axis.Y)
                        : ly == 0 ? b.rough() : b.stone());
            }
        }
        if (two) {
            // plancher d'étage ceinturé de poutres
            for (int lx = 0; lx < w; lx++) for (int lz = fz; lz < d; lz++) {
                // Beams lie along their wall: X on the front and back rows, Z on the sides; inner
                // cells take the style floor.
                boolean edge = lx == 0 || lz == fz || lx == w - 1 || lz == d - 1;
                b.set(f, lx, 4, lz, edge
                        ? log(s.timber, (lz == fz || lz == d - 1) ? Direction.Axis.X : Direction.Axis.Z)
                        : st(s.floor));
            }
            // consoles sous le débord de l'étage
            for (int lx : new int[]{0, cx - 2, cx + 2, w - 1}) {
                // Upside-down stairs at ly 3 under the overhang row lz -1, at both corners and two
                // columns either side of the middle; the bounds check drops cx-2 or cx+2 when the
                // frame is too narrow.
                if (lx < 0 || lx >= w) continue;
                b.set(f, lx, 3, -1, stairs(s.timberStair, Direction.SOUTH, true));
            }
            // murs de l'étage, colombages alternés
            for (int lx = 0; lx < w; lx++) for (int lz = fz; lz < d; lz++) {
                // k is the position along the wall: lx on the front and back, distance from fz on
                // the sides. Corners and even positions get vertical logs and odd ones plaster, so
                // w=7 gives logs at lx 0, 2, 4, 6 and plaster at 1, 3, 5. Without timber every
                // wall cell uses b.stone().
                boolean edge = lx == 0 || lz == fz || lx == w - 1 || lz == d - 1;
                boolean corner = (lx == 0 || lx == w - 1) && (lz == fz || lz == d - 1);
                int k = (lz == fz || lz == d - 1) ? lx : (lz - fz);
                for (int ly = 5; ly <= 7; ly++) b.set(f, lx, ly, lz, !edge ? st(Blocks.AIR)
                        : (corner || k % 2 == 0 || !timber) ? (timber ? log(s.timber, Direction.Axis.Y) : b.stone())
                        : s.plaster(b));
            }
            // échelle intérieure vers l'étage
            for (int ly = 0; ly <= 4; ly++) b.set(f, w - 2, ly, d - 2, Bati.facing(Blocks.LADDER, Direction.WEST));
            b.set(f, cx, 3, d / 2, Bati.hanging());
            b.set(f, 1, 5, d - 2, st(Blocks.BARREL));
            b.set(f, 1, 6, d - 2, st(Blocks.LANTERN));
            // fenêtres de l'étage
            for (int lx = 1; lx < w - 1; lx += 2) {
                // Front panes go on every odd column. The back wall takes only cx and cx±2 among
                // those odd columns, so it gets panes when cx is odd (w=7: lx 1, 3, 5) and none
                // when cx is even (w=9).
                b.set(f, lx, 6, fz, st(Blocks.GLASS_PANE));
                if (lx == cx || lx == cx - 2 || lx == cx + 2) b.set(f, lx, 6, d - 1, st(Blocks.GLASS_PANE));
            }
            // Side panes every second cell starting one behind the front row, on both side walls
            // at ly 6.
            for (int lz = fz + 1; lz < d - 1; lz += 2) {
                if ((lz - fz) % 2 == 1) {
                    b.set(f, 0, 6, lz, st(Blocks.GLASS_PANE));
                    b.set(f, w - 1, 6, lz, st(Blocks.GLASS_PANE));
                }
            }
            // lanternes sous le débord, de part et d'autre de la porte
            for (int lx : new int[]{dx - 1, dx + 1}) b.set(f, lx, 3, -1, Bati.hanging());
        } else if (o.porch()) {
            // petit auvent à poteaux sur l'entrée
            for (int lx : new int[]{dx - 1, dx + 1})
                for (int ly = 0; ly <= 2; ly++) b.set(f, lx, ly, -2, st(Blocks.SPRUCE_FENCE));
            // The porch branch runs only for one-floor houses, since the two-floor branch is
            // tested first; its fence posts stand at lz -2, two blocks out.
            for (int lx = dx - 1; lx <= dx + 1; lx++) {
                b.set(f, lx, 3, -2, slab(s.roofSlab, false));
                // The inner row at lz -1 gets slabs only with a gable front: when along, the
                // roof's first eave row of stairs lies at lz -1, ly 3 and would replace them when
                // the roof is written.
                if (!o.along()) b.set(f, lx, 3, -1, slab(s.roofSlab, false));
            }
            b.set(f, dx, 2, -2, Bati.hanging());
        } else if (!o.along()) {
            // petit abri d'entrée
            for (int lx = dx - 1; lx <= dx + 1; lx++) b.set(f, lx, 3, -1, slab(Blocks.SPRUCE_SLAB, false));
            // Canopy over the door at lz -1 for gable-front houses without a porch; when along,
            // the roof eave already covers that row.
            b.set(f, dx + 1, 2, -1, Bati.hanging());
        }

        // porte + fenêtres/volets de part et d'autre
        putDoor(b, f, dx, 0, s.door);
        for (int lx : new int[]{dx - 2, dx + 2, dx - 4, dx + 4}) {
            if (lx < 1 || lx > w - 2) continue;
            b.set(f, lx, 1, 0, st(Blocks.GLASS_PANE));
            b.set(f, lx, 2, 0, st(Blocks.GLASS_PANE));
            // Flower boxes go one block out at ground level. b.written takes world coordinates,
            // hence f.x, f.z and f.y0; a cell already written during this build is left unchanged.
            if (o.boxes() && !b.written(f.x(lx, -1), f.y0, f.z(lx, -1)))
                b.set(f, lx, 0, -1, leaves(b.rng.nextInt(3) == 0
                        ? Blocks.AZALEA_LEAVES : Blocks.FLOWERING_AZALEA_LEAVES));
            // Shutters flank each window on lx±1 at ly 1–2, never on the door column, never
            // outside 0..w-1 and never on cells already written.
            if (o.shutters()) for (int sx : new int[]{lx - 1, lx + 1})
                for (int ly = 1; ly <= 2; ly++)
                    if (sx != dx && sx >= 0 && sx < w && !b.written(f.x(sx, -1), f.y0 + ly, f.z(sx, -1)))
                        b.set(f, sx, ly, -1, shutter(Blocks.SPRUCE_TRAPDOOR));
        }
        // fenêtres latérales
        b.set(f, 0, 1, d / 2, st(Blocks.GLASS_PANE)); b.set(f, 0, 2, d / 2, st(Blocks.GLASS_PANE));
        b.set(f, w - 1, 1, d / 2, st(Blocks.GLASS_PANE)); b.set(f, w - 1, 2, d / 2, st(Blocks.GLASS_PANE));

        // mobilier
        b.set(f, 1, 0, d - 2, Bati.facing(Blocks.BARREL, Direction.UP));
        b.set(f, 1, 1, d - 2, st(Blocks.LANTERN));
        b.set(f, 1, 0, 1, st(Blocks.CRAFTING_TABLE));
        // The chest cell (w-2, 1) lies right behind the door when dx is w-2, so it is left out
        // then; frames of width 6 or less get none.
        if (w > 6 && dx != w - 2) b.set(f, w - 2, 0, 1, Bati.facing(Blocks.CHEST, Direction.EAST));

        // --- toit ---
        Supplier<BlockState> gable = timber ? () -> s.plaster(b) : b::stone;
        int ridge;
        // Gable front: the ridge runs along z from fz to d-1, so the triangular gable stands above
        // the door.
        if (!o.along()) {
            ridge = gableRoof(b, f, 0, fz, w - 1, d - 1, top, false, s.roof, s.roofSlab, s.trim, gable);
            // poinçon au milieu du pignon avant
            for (int ly = top + 1; ly < ridge; ly++) b.set(f, cx, ly, fz, log(s.timber, Direction.Axis.Y));
            // Dormer panes need the ridge at least three above top, which holds from w=5 up (w=4
            // gives top+2). For w=7 the layers run from a/c = -1/7 to 3/3, so the ridge is top+4
            // and the post covers top+1..top+3.
            if (ridge - top >= 3) {
                b.set(f, cx - 1, top + 1, fz, st(Blocks.GLASS_PANE)); // lucarnes
                b.set(f, cx + 1, top + 1, fz, st(Blocks.GLASS_PANE));
            }
            // Replaces the lowest post block: a pane for two storeys, a log for one, so that block
            // exists even when the post loop placed nothing.
            b.set(f, cx, top + 1, fz, two ? st(Blocks.GLASS_PANE) : log(s.timber, Direction.Axis.Y)); // impostes
        } else {
            // Ridge parallel to the façade: the eaves run along x at lz fz-1 and d, and the gables
            // stand on the side walls.
            ridge = gableRoof(b, f, 0, fz, w - 1, d - 1, top, true, s.roof, s.roofSlab, s.trim, gable);
            // pignons latéraux : vitres sous le faîtage
            int mz = (fz + d - 1) / 2;
            if (ridge - top >= 2) {
                b.set(f, 0, top + 1, mz, st(Blocks.GLASS_PANE));
                b.set(f, w - 1, top + 1, mz, st(Blocks.GLASS_PANE));
            }
        }
        // cheminée extérieure, feu de camp au sommet pour la fumée
        int chimneyX = switch (o.chimney()) {
            case -1 -> -1; case 2 -> w - 3; case 1 -> w; default -> Integer.MIN_VALUE;
        };
        if (chimneyX != Integer.MIN_VALUE) {
            // Side chimneys sit at lz d-3, toward the back of the side wall; back chimneys at lz
            // d, one block behind the back wall.
            int chx = chimneyX, chz = o.chimney() == 2 ? d : d - 3;
            // The stack starts at ly -2 with b.rough() below ground and rises in stone bricks to
            // one above the ridge, so the campfire at ridge+2 sits on it.
            for (int ly = -2; ly <= ridge + 1; ly++)
                b.set(f, chx, ly, chz, ly < 0 ? b.rough() : st(Blocks.STONE_BRICKS));
            b.set(f, chx, ridge + 2, chz, Bati.lit(Blocks.CAMPFIRE));
        }
        // The column is local to this frame; cottage adds an offset when it shifts the house.
        return dx;
    }

    /** Chaumière : maison + appentis adossé si la place le permet. */
    public static int cottage(Bati b, Bati.Frame f, int floors) {
        RandomSource r = b.rng;
        // appentis à droite ou à gauche, seulement si le cadre est assez large
        int annex = f.w >= 10 ? (r.nextBoolean() ? 1 : -1) : 0;
        int mw = annex == 0 ? f.w : f.w - 3;
        // The house width is forced odd so cx is its exact middle: w=10 gives mw=7 and aw=3, w=11
        // gives mw 8→7 and aw=4. Without an annex an even frame loses its last column: w=8 gives
        // mw=7 and that column stays untouched.
        if (mw % 2 == 0) mw--;
        int aw = f.w - mw;
        // With the annex on the left the house frame starts at column aw, leaving columns 0..aw-1
        // for the lean-to.
        Bati.Frame m = annex == -1 ? f.sub(aw, 0, mw, f.d) : f.sub(0, 0, mw, f.d);
        // la forme de la maison : cheminée hors du côté de l'appentis, aléatoire sinon
        HouseOpts o = HouseOpts.random(b, mw, floors);
        // A gable chimney on the annex side, or none at all, is replaced by a back chimney or one
        // on the opposite gable, by coin flip.
        if (annex != 0 && (o.chimney() == annex || o.chimney() == 0))
            o = o.withChimney(r.nextBoolean() ? 2 : -annex); // à l'arrière ou au pignon opposé
        int door = house(b, m, floors, true, o);
        // Written after the house; the house roof overhangs one column into the annex area, and
        // the lean-to's b.written checks on its air and roof cells guard such blocks.
        if (annex != 0) leanTo(b, f, annex == 1 ? mw : 0, aw, annex);
        // Converts the door column back to the outer frame, since a left annex shifts the house by
        // aw.
        return annex == -1 ? aw + door : door;
    }

    /**
     * k counts columns outward from the house wall, mirrored through lx for a left annex. Each
     * column gets a floor (b.rough() at front and back, coarse dirt between), then air at ly 0–2
     * and a roof slab, both skipped on written cells. The roof drops in half steps: aw=3 gives a
     * top slab at ly 3, a bottom slab at ly 3, then a bottom slab at ly 2 on the open edge. wood
     * is drawn once so all stacks match.
     */
    static void leanTo(Bati b, Bati.Frame f, int lx0, int aw, int side) {
        int d = f.d;
        boolean wood = b.rng.nextBoolean();
        for (int k = 0; k < aw; k++) {
            int lx = side == 1 ? lx0 + k : lx0 + aw - 1 - k;
            for (int lz = 0; lz < d; lz++) {
                b.set(f, lx, -1, lz, (lz == 0 || lz == d - 1) ? b.rough() : st(Blocks.COARSE_DIRT));
                for (int ly = 0; ly <= 2; ly++) if (!b.written(f.x(lx, lz), f.y0 + ly, f.z(lx, lz)))
                    b.set(f, lx, ly, lz, st(Blocks.AIR));
                int ry = k <= 1 ? 3 : 2;
                boolean topHalf = k % 2 == 0 && k != aw - 1;
                if (!b.written(f.x(lx, lz), f.y0 + ry, f.z(lx, lz))) b.set(f, lx, ry, lz, slab(b.style.roofSlab, topHalf));
            }
            // The outermost column gets two-high fence posts at its front and back ends.
            if (k == aw - 1)
                for (int lz : new int[]{0, d - 1}) for (int ly = 0; ly <= 1; ly++)
                    b.set(f, lx, ly, lz, st(Blocks.SPRUCE_FENCE));
            for (int lz = 1; lz < d - 1; lz++) {
                if (k == 0) {
                    b.set(f, lx, 0, lz, wood ? log(Blocks.SPRUCE_LOG, Direction.Axis.Z) : st(Blocks.HAY_BLOCK));
                    if (b.rng.nextInt(3) > 0)
                        b.set(f, lx, 1, lz, wood ? log(Blocks.OAK_LOG, Direction.Axis.Z) : st(Blocks.HAY_BLOCK));
                } else if (k == 1 && lz == d / 2) {
                    b.set(f, lx, 0, lz, wood ? st(Blocks.STRIPPED_OAK_LOG) : Bati.facing(Blocks.BARREL, Direction.UP));
                }
            }
        }
        // Lantern on the second column out (k=1), mid depth, under that column's bottom slab at ly
        // 3.
        b.set(f, side == 1 ? lx0 + 1 : lx0 + aw - 2, 2, d / 2, Bati.hanging());
    }

    /** Échoppe : maison + étal de vendeur (marquise, comptoir, marchandises). */
    public static int shop(Bati b, Bati.Frame f) {
        // base is drawn only to reuse its shutters, boxes and chimney, but still consumes rng
        // draws. A right-gable chimney moves to the back, the side taken by the awning and
        // counter; the ridge is forced across the façade and the porch off.
        HouseOpts base = HouseOpts.random(b, f.w, 1);
        HouseOpts o = new HouseOpts(
                // la place de l'étal est à droite : on contraint un peu la porte
                f.w >= 9 && b.rng.nextBoolean() ? -2 : 0,
                base.chimney() == 1 ? 2 : base.chimney(),
                false,  // faîtage perpendiculaire à la façade
                base.shutters(), false, base.boxes());
        int door = house(b, f, 1, true, o);
        int w = f.w;
        // One shop in four gets a plain red awning.
        boolean plain = b.rng.nextInt(4) == 0;
        // marquise rayée, unie une fois sur quatre
        for (int lx = w / 2 + 2; lx <= w - 1; lx++) {
            // Two rows deep at ly 3 from w/2+2 to the right wall, columns alternating by parity:
            // w=9 gives lx 6..8, red at 6 and 8, white at 7.
            Block c = plain || lx % 2 == 0 ? Blocks.RED_WOOL : Blocks.WHITE_WOOL;
            b.set(f, lx, 3, -2, st(c));
            b.set(f, lx, 3, -1, st(c));
        }
        // Three fences carry the awning's outer front corner up to ly 2.
        b.set(f, w - 1, 0, -2, st(Blocks.SPRUCE_FENCE));
        b.set(f, w - 1, 1, -2, st(Blocks.SPRUCE_FENCE));
        b.set(f, w - 1, 2, -2, st(Blocks.SPRUCE_FENCE));
        // Counter under the awning: barrel and hay on the ground, pumpkin or melon on the barrel.
        b.set(f, w / 2 + 2, 0, -2, Bati.facing(Blocks.BARREL, Direction.UP));
        b.set(f, w / 2 + 3, 0, -2, st(Blocks.HAY_BLOCK));
        b.set(f, w / 2 + 2, 1, -2, st(b.rng.nextBoolean() ? Blocks.PUMPKIN : Blocks.MELON));
        return door;
    }

    /** Grange : charpente apparente, grande porte en façade, fenil à l’étage. */
    public static void barn(Bati b, Bati.Frame f) {
        // H is the wall height (ly 0..4). Posts stand every third lz on the side walls, and at the
        // corners and two columns either side of c on front and back. Wall planks contrast with
        // the floor: oak floors get spruce walls, all others oak.
        Style s = b.style;
        int w = f.w, d = f.d, c = w / 2, H = 5;
        for (int lx = 0; lx < w; lx++) for (int lz = 0; lz < d; lz++) {
            boolean edge = lx == 0 || lz == 0 || lx == w - 1 || lz == d - 1;
            boolean post = ((lx == 0 || lx == w - 1) && lz % 3 == 0) || ((lz == 0 || lz == d - 1) && (lx == 0 || lx == w - 1 || Math.abs(lx - c) == 2));
            b.set(f, lx, -1, lz, edge ? b.rough() : (b.rng.nextInt(3) == 0 ? st(Blocks.COARSE_DIRT) : st(Blocks.PACKED_MUD)));
            for (int ly = 0; ly < H; ly++) b.set(f, lx, ly, lz, !edge ? st(Blocks.AIR)
                    : post ? log(s.timber, Direction.Axis.Y)
                    : ly == 0 ? b.rough() : st(s.floor == Blocks.OAK_PLANKS ? Blocks.SPRUCE_PLANKS : Blocks.OAK_PLANKS));
        }
        // grande porte au milieu de la façade
        for (int lx = c - 1; lx <= c + 1; lx++) {
            // Cuts a three-wide, four-high doorway through the finished front wall, topped by a
            // horizontal log on the top wall row at ly 4.
            for (int ly = 0; ly <= 3; ly++) b.set(f, lx, ly, 0, st(Blocks.AIR));
            b.set(f, lx, 4, 0, log(s.timber, Direction.Axis.X));
        }
        b.set(f, c, 3, 0, Bati.hanging());
        // plancher du fenil (moitié arrière)
        for (int lx = 1; lx < w - 1; lx++) for (int lz = d / 2; lz < d - 1; lz++) b.set(f, lx, 3, lz, st(s.floor));
        // Ladder on the cell just in front of the loft edge, facing south, from the ground to ly
        // 3; the next line opens the loft floor beside its top.
        for (int ly = 0; ly <= 3; ly++) b.set(f, 1, ly, d / 2 - 1, Bati.facing(Blocks.LADDER, Direction.SOUTH));
        b.set(f, 1, 3, d / 2, st(Blocks.AIR)); // trappe
        // foin au fenil et au fond du rez
        for (int lx = 1; lx < w - 1; lx++) for (int lz = d / 2; lz < d - 1; lz++) {
            // Two loft cells in three get hay at ly 4; on the ground only rows d-3 and d-2 take
            // hay, half the time.
            if (b.rng.nextInt(3) > 0) b.set(f, lx, 4, lz, st(Blocks.HAY_BLOCK));
            if (lz >= d - 3 && b.rng.nextBoolean()) b.set(f, lx, 0, lz, st(Blocks.HAY_BLOCK));
        }
        b.set(f, w - 2, 0, 1, Bati.facing(Blocks.BARREL, Direction.UP));
        b.set(f, w - 2, 1, 1, st(Blocks.BARREL));
        b.set(f, 1, 0, 1, st(Blocks.COMPOSTER));
        b.set(f, w - 2, 0, 2, st(Blocks.HAY_BLOCK));
        // The roof starts on the top wall row and runs along z, so front and back are the gables,
        // filled with the same contrasting planks as the walls from ly 5 up.
        int ridge = gableRoof(b, f, 0, 0, w - 1, d - 1, H - 1, false, s.roof, s.roofSlab, s.trim,
                () -> st(s.floor == Blocks.OAK_PLANKS ? Blocks.SPRUCE_PLANKS : Blocks.OAK_PLANKS));
        // porte du fenil + poulie à foin : poutre en saillie, chaîne et botte
        b.set(f, c, H + 1, 0, st(Blocks.AIR));
        b.set(f, c, H + 2, 0, st(Blocks.AIR));
        b.set(f, c, H + 3, -1, log(s.timber, Direction.Axis.Z));
        b.set(f, c, H + 3, -2, log(s.timber, Direction.Axis.Z));
        b.set(f, c, H + 2, -2, st(Blocks.CHAIN));
        b.set(f, c, H + 1, -2, st(Blocks.CHAIN));
        b.set(f, c, H, -2, st(Blocks.HAY_BLOCK));
        // The ridge is H-1 plus half the span: w=5 gives 7, w=7 gives 8 and w=9 gives 9, so only
        // barns of width 9 and up get the lightning rod.
        if (ridge > H + 3) b.set(f, c, ridge + 1, 0, st(Blocks.LIGHTNING_ROD));
    }

    /* ------------------------------------------------------------------ */
    /*  TOUR DE GUET                                                       */
    /* ------------------------------------------------------------------ */
    public static void watchTower(Bati b, Bati.Frame f) {
        // h, the shaft height, is 9, 10 or 11; the shaft walls take ly 0..h-1 and the platform
        // floor sits at ly h.
        int h = 9 + b.rng.nextInt(3);
        // fût de 5x5 en maçonnerie
        for (int lx = 0; lx < 5; lx++) for (int lz = 0; lz < 5; lz++) {
            b.set(f, lx, -1, lz, b.rough());
            boolean edge = lx == 0 || lz == 0 || lx == 4 || lz == 4;
            for (int ly = 0; ly < h; ly++)
                b.set(f, lx, ly, lz, edge ? (ly == 0 ? b.rough() : b.stone()) : st(Blocks.AIR));
        }
        // embrasures sur les 3 faces sans porte, à deux hauteurs
        for (int ly : new int[]{3, 6})
            for (int[] s : new int[][]{{2, 4}, {0, 2}, {4, 2}}) {
                // Slits in the middle of the back wall and both side walls, each two panes high at
                // ly 3–4 and 6–7; the front is left for the door.
                b.set(f, s[0], ly, s[1], st(Blocks.GLASS_PANE));
                b.set(f, s[0], ly + 1, s[1], st(Blocks.GLASS_PANE));
            }
        putDoor(b, f, 2, 0, Blocks.SPRUCE_DOOR);
        // The ladder climbs the inside of the back wall from ly 0 to h, through the platform cell
        // (2, h, 3) that the platform loop leaves out; facing north, it hangs on the wall to its
        // south.
        for (int ly = 0; ly <= h; ly++) b.set(f, 2, ly, 3, Bati.facing(Blocks.LADDER, Direction.NORTH));
        // The plank at ly 4 gives the lantern at ly 3 something to hang from.
        b.set(f, 2, 4, 2, st(Blocks.SPRUCE_PLANKS));
        b.set(f, 2, 3, 2, Bati.hanging());
        // plateforme sommitale en encorbellement
        for (int i = 0; i < 5; i++) {
            // Upside-down stairs at ly h-1 just outside the shaft, one per cell along each side,
            // under the platform's one-block overhang.
            b.set(f, i, h - 1, -1, stairs(Blocks.SPRUCE_STAIRS, Direction.SOUTH, true));
            b.set(f, i, h - 1, 5, stairs(Blocks.SPRUCE_STAIRS, Direction.NORTH, true));
            b.set(f, -1, h - 1, i, stairs(Blocks.SPRUCE_STAIRS, Direction.EAST, true));
            b.set(f, 5, h - 1, i, stairs(Blocks.SPRUCE_STAIRS, Direction.WEST, true));
        }
        // The 7x7 platform at ly h: three-high log posts at the corners, fences on the rest of the
        // ring, and air cleared three blocks above the inner 5x5.
        for (int lx = -1; lx <= 5; lx++) for (int lz = -1; lz <= 5; lz++) {
            if (lx == 2 && lz == 3) continue; // trappe
            b.set(f, lx, h, lz, st(Blocks.SPRUCE_PLANKS));
            boolean ring = lx == -1 || lz == -1 || lx == 5 || lz == 5;
            boolean corner = (lx == -1 || lx == 5) && (lz == -1 || lz == 5);
            if (corner) for (int ly = h + 1; ly <= h + 3; ly++) b.set(f, lx, ly, lz, log(Blocks.SPRUCE_LOG, Direction.Axis.Y));
            else if (ring) b.set(f, lx, h + 1, lz, st(Blocks.SPRUCE_FENCE));
            else for (int ly = h + 1; ly <= h + 3; ly++) b.set(f, lx, ly, lz, st(Blocks.AIR));
        }
        b.set(f, 0, h + 1, 0, st(Blocks.LANTERN));
        b.set(f, 4, h + 1, 4, st(Blocks.LANTERN));
        // The roof starts on top of the corner posts at h+3; hipRoof returns one above its cap,
        // and f.y0 + top turns that local height into world y for the flag.
        int top = hipRoof(b, f, -1, -1, 5, 5, h + 3, b.style.roof, b.style.roofSlab);
        b.flag(f.x(2, 2), f.y0 + top, f.z(2, 2), f.dir(Direction.EAST)); // drapeau
        b.banner(f, 2, h - 3, -1, Direction.NORTH);
    }

    /* ------------------------------------------------------------------ */
    /*  ÉTAL DE MARCHÉ                                                     */
    /* ------------------------------------------------------------------ */
    public static void stall(Bati b, Bati.Frame f) {
        int w = f.w, d = f.d;
        // Posts at the four corners, three fences high.
        boolean plain = b.rng.nextInt(4) == 0; // auvent uni, rayé sinon
        for (int[] c : new int[][]{{0, 0}, {w - 1, 0}, {0, d - 1}, {w - 1, d - 1}})
            for (int ly = 0; ly <= 2; ly++) b.set(f, c[0], ly, c[1], st(Blocks.SPRUCE_FENCE));
        // The awning is one block wider than the posts on each side; the front row lz -1 sits at
        // ly 2, one lower than the rest at ly 3. Columns alternate by parity unless plain: w=4
        // gives lx -1..4 as white, red, white, red, white, red.
        for (int lx = -1; lx <= w; lx++) for (int lz = -1; lz <= d - 1; lz++) {
            boolean red = plain || Math.floorMod(lx, 2) == 0;
            b.set(f, lx, lz == -1 ? 2 : 3, lz, st(red ? Blocks.RED_WOOL : Blocks.WHITE_WOOL));
        }
        Block[] goods = {Blocks.PUMPKIN, Blocks.MELON, Blocks.HAY_BLOCK, Blocks.BARREL, Blocks.CARVED_PUMPKIN};
        // Corner columns are skipped so the posts stay; the front row holds barrels with a random
        // good on each, the back row barrels or hay.
        for (int lx = 1; lx < w - 1; lx++) {
            b.set(f, lx, 0, 0, Bati.facing(Blocks.BARREL, Direction.UP));
            b.set(f, lx, 1, 0, st(goods[b.rng.nextInt(goods.length)]));
            b.set(f, lx, 0, d - 1, b.rng.nextBoolean() ? st(Blocks.BARREL) : st(Blocks.HAY_BLOCK));
        }
        b.set(f, w / 2, 2, d / 2, Bati.hanging());
    }

    /* ------------------------------------------------------------------ */
    /*  PUITS de 3x3 couvert                                               */
    /* ------------------------------------------------------------------ */
    public static void well(Bati b, int cx, int cz, int y0) {
        // World coordinates, no frame. The 3x3 column from y0-5 to y0 is b.stone() except the
        // centre shaft: stone at y0-5 and y0-4, water at y0-3..y0-1, air at y0.
        for (int x = cx - 1; x <= cx + 1; x++) for (int z = cz - 1; z <= cz + 1; z++) {
            boolean c = x == cx && z == cz;
            for (int y = y0 - 5; y <= y0; y++)
                b.set(x, y, z, c ? (y >= y0 - 3 && y < y0 ? st(Blocks.WATER) : (y == y0 ? st(Blocks.AIR) : st(Blocks.STONE))) : b.stone());
        }
        // Fence posts on the west and east sides hold the roof at y0+3.
        b.set(cx - 1, y0 + 1, cz, st(Blocks.SPRUCE_FENCE)); b.set(cx - 1, y0 + 2, cz, st(Blocks.SPRUCE_FENCE));
        b.set(cx + 1, y0 + 1, cz, st(Blocks.SPRUCE_FENCE)); b.set(cx + 1, y0 + 2, cz, st(Blocks.SPRUCE_FENCE));
        // Small roof along x: inward-facing stairs on the north and south rows, planks on the
        // middle row with slabs on top; the chain hangs under the middle plank above the shaft.
        for (int x = cx - 1; x <= cx + 1; x++) {
            b.set(x, y0 + 3, cz - 1, stairs(b.style.roof, Direction.SOUTH, false));
            b.set(x, y0 + 3, cz + 1, stairs(b.style.roof, Direction.NORTH, false));
            b.set(x, y0 + 3, cz, st(Blocks.SPRUCE_PLANKS));
            b.set(x, y0 + 4, cz, slab(b.style.roofSlab, false));
        }
        b.set(cx, y0 + 2, cz, st(Blocks.CHAIN));
    }

    /** Fontaine publique : bassin rond, colonne centrale d'où coule l'eau, lanternes. */
    public static void fountain(Bati b, int cx, int cz, int y0) {
        // bassin circulaire de 7 de diamètre, rebord de pierre
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
            // Cells are chosen by distance from the centre: beyond 3.2 untouched, above 2.3 rim,
            // otherwise water. (3,0) at 3.0 and (2,2) at 2.83 are rim, (3,2) at 3.61 is skipped,
            // (2,1) at 2.24 is water.
            double d = Math.hypot(dx, dz);
            if (d > 3.2) continue;
            int x = cx + dx, z = cz + dz;
            if (d > 2.3) { // rebord + margelle
                b.set(x, y0 - 1, z, st(Blocks.STONE_BRICKS));
                // The rim alternates plain and mossy bricks by parity of dx+dz; Java's remainder
                // is -1 for negative odd sums, which is still not 0, so the alternation holds on
                // every side.
                b.set(x, y0, z, (dx + dz) % 2 == 0 ? st(Blocks.STONE_BRICKS) : st(Blocks.MOSSY_STONE_BRICKS));
            } else { // eau
                // Water cells: brick floor at y0-2, water two deep, and four air blocks above to
                // clear terrain.
                b.set(x, y0 - 2, z, st(Blocks.STONE_BRICKS));
                b.set(x, y0 - 1, z, st(Blocks.WATER));
                b.set(x, y0, z, st(Blocks.WATER));
                for (int y = y0 + 1; y <= y0 + 4; y++) b.set(x, y, z, st(Blocks.AIR));
            }
        }
        // colonne centrale, source posée au sommet après coup
        for (int y = y0 - 1; y <= y0 + 2; y++) b.set(cx, y, cz, y == y0 + 2 ? st(Blocks.CHISELED_STONE_BRICKS) : st(Blocks.STONE_BRICKS));
        // The column is written after the basin, so it replaces the centre water at y0-1 and y0;
        // the source above it goes through b.later rather than b.set.
        b.later(cx, y0 + 3, cz, st(Blocks.WATER));
        // 4 lanternes sur le rebord
        for (int[] o : new int[][]{{2, 2}, {-2, -2}, {2, -2}, {-2, 2}})
            b.set(cx + o[0], y0 + 1, cz + o[1], st(Blocks.LANTERN));
    }

    /** Arbre central de la place, avec un banc de marches et des azalées autour du tronc. */
    public static void centerTree(Bati b, int cx, int cz, int y0) {
        // bouleau, érable ou chêne
        switch (b.rng.nextInt(3)) {
            // Three equal choices; the maple blocks are read from the FoxBlocks suppliers with
            // get() at build time.
            case 0 -> b.oak(cx, cz, Blocks.BIRCH_LOG, Blocks.BIRCH_LEAVES);
            case 1 -> b.oak(cx, cz, FoxBlocks.MAPLE_LOG.get(), FoxBlocks.MAPLE_LEAVES.get());
            default -> b.oak(cx, cz, Blocks.OAK_LOG, Blocks.OAK_LEAVES);
        }
        // A stair seat on each horizontal side of the trunk, its facing pointed back at the trunk,
        // placed only where b.free allows.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            int x = cx + d.getStepX(), z = cz + d.getStepZ();
            if (b.free(x, y0, z)) b.set(x, y0, z, stairs(Blocks.SPRUCE_STAIRS, d.getOpposite(), false));
        }
        // Azalea leaves on the four diagonals, under the same b.free condition.
        for (int[] o : new int[][]{{1, 1}, {-1, -1}, {1, -1}, {-1, 1}})
            if (b.free(cx + o[0], y0, cz + o[1])) b.set(cx + o[0], y0, cz + o[1], leaves(Blocks.AZALEA_LEAVES));
    }

    /** Campement central : feu de camp, dalles, rondins. */
    public static void campfire(Bati b, int cx, int cz, int y0) {
        // Lit campfire with eight cobblestone bottom slabs around it.
        b.set(cx, y0, cz, Bati.lit(Blocks.CAMPFIRE));
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            if (dx == 0 && dz == 0) continue;
            b.set(cx + dx, y0, cz + dz, slab(Blocks.COBBLESTONE_SLAB, false));
        }
        // Two three-log benches: one along x three blocks to the north (cz-3), one along z three
        // blocks to the east (cx+3).
        for (int k = -1; k <= 1; k++) {
            b.set(cx + k, y0, cz - 3, log(Blocks.STRIPPED_SPRUCE_LOG, Direction.Axis.X));
            b.set(cx + 3, y0, cz + k, log(Blocks.STRIPPED_SPRUCE_LOG, Direction.Axis.Z));
        }
    }

    /* ------------------------------------------------------------------ */
    /*  FORGE                                                              */
    /* ------------------------------------------------------------------ */
    public static void forge(Bati b, Bati.Frame f) {
        // Open-fronted shed: side and back walls at ly 0..3, the front row left open except timber
        // posts at its two corners; the lintel at ly 3 then spans the front.
        int w = f.w, d = f.d;
        for (int lx = 0; lx < w; lx++) for (int lz = 0; lz < d; lz++) {
            b.set(f, lx, -1, lz, b.rough());
            boolean wall = lx == 0 || lx == w - 1 || lz == d - 1;
            for (int ly = 0; ly < 4; ly++)
                b.set(f, lx, ly, lz, (lz == 0 && (lx == 0 || lx == w - 1)) ? log(b.style.timber, Direction.Axis.Y)
                        : (wall && lz > 0) ? (ly == 0 ? b.rough() : b.stone()) : st(Blocks.AIR));
        }
        for (int lx = 0; lx < w; lx++) b.set(f, lx, 3, 0, log(b.style.timber, Direction.Axis.X));
        // Blast furnace and furnace stand against the back wall facing north into the shed; magma
        // lies one row further in at ly -1, set into the floor.
        b.set(f, 1, 0, d - 2, Bati.lit(Blocks.BLAST_FURNACE).setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
        b.set(f, 2, 0, d - 2, Bati.lit(Blocks.FURNACE).setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
        b.set(f, 1, -1, d - 3, st(Blocks.MAGMA_BLOCK));
        b.set(f, 2, -1, d - 3, st(Blocks.MAGMA_BLOCK));
        b.set(f, w - 3, 0, d - 3, Bati.facing(Blocks.ANVIL, Direction.EAST));
        b.set(f, w - 2, 0, d - 2, st(Blocks.WATER_CAULDRON).setValue(BlockStateProperties.LEVEL_CAULDRON, 3));
        b.set(f, w - 2, 0, 1, Bati.facing(Blocks.BARREL, Direction.UP));
        b.set(f, w - 2, 1, 1, st(Blocks.LANTERN));
        b.set(f, w - 2, 0, d - 3, st(Blocks.GRINDSTONE));
        // Roof ridge along x from ly 3, with b.stone() gables on the side walls.
        int ridge = gableRoof(b, f, 0, 0, w - 1, d - 1, 3, true, b.style.roof, b.style.roofSlab, b.style.trim, b::stone);
        // cheminée de pierre surmontée d'un feu de camp fumant
        for (int ly = 1; ly <= ridge + 1; ly++) b.set(f, 1, ly, d - 1, st(Blocks.COBBLESTONE));
        // The cobblestone stack in the back wall at column 1, behind the blast furnace, runs from
        // ly 1 to ridge+1, so the campfire sits on top of it.
        b.set(f, 1, ridge + 2, d - 1, Bati.lit(Blocks.CAMPFIRE));
    }

    /* ------------------------------------------------------------------ */
    /*  MOULIN À VENT                                                      */
    /* ------------------------------------------------------------------ */
    public static void windmill(Bati b, Bati.Frame f) {
        // 5x5 tower, ly 0..8: masonry up to ly 5, a timber ring beam at ly 6 lying along each
        // wall, then plaster with corner posts at ly 7–8.
        Style s = b.style;
        for (int lx = 0; lx < 5; lx++) for (int lz = 0; lz < 5; lz++) {
            b.set(f, lx, -1, lz, b.rough());
            boolean edge = lx == 0 || lz == 0 || lx == 4 || lz == 4;
            boolean corner = (lx == 0 || lx == 4) && (lz == 0 || lz == 4);
            for (int ly = 0; ly < 9; ly++)
                b.set(f, lx, ly, lz, !edge ? st(Blocks.AIR)
                        : ly < 6 ? (ly == 0 ? b.rough() : b.stone())
                        : (corner || ly == 6) ? log(s.timber, corner ? Direction.Axis.Y : (lz == 0 || lz == 4 ? Direction.Axis.X : Direction.Axis.Z))
                        : s.plaster(b));
        }
        putDoor(b, f, 2, 0, Blocks.SPRUCE_DOOR);
        b.set(f, 2, 3, 2, Bati.hanging());
        b.set(f, 2, 4, 2, st(Blocks.SPRUCE_PLANKS));
        // Hip roof from ly 8 on the ring one block outside the walls; its return value is not
        // needed here.
        hipRoof(b, f, 0, 0, 4, 4, 8, s.roof, s.roofSlab);
        // axe des ailes sortant de la façade
        int hy = 7;
        // The axle runs out of the façade at lz -1 and -2 from hub height 7, and all sails stand
        // in the plane lz -2.
        b.set(f, 2, hy, -1, log(Blocks.SPRUCE_LOG, Direction.Axis.Z));
        b.set(f, 2, hy, -2, log(Blocks.SPRUCE_LOG, Direction.Axis.Z));
        // Four arms five blocks long from the hub. From k=2 each arm gets wool on one side,
        // turning around the hub: the upper arm on lx 3, the right arm below it, the lower arm on
        // lx 1, the left arm above it, giving a pinwheel.
        for (int k = 1; k <= 5; k++) {
            // 4 ailes en croix, toile blanche
            b.set(f, 2, hy + k, -2, st(Blocks.SPRUCE_FENCE));
            b.set(f, 2 + k, hy, -2, st(Blocks.SPRUCE_FENCE));
            b.set(f, 2 - k, hy, -2, st(Blocks.SPRUCE_FENCE));
            if (hy - k >= 1) b.set(f, 2, hy - k, -2, st(Blocks.SPRUCE_FENCE));
            if (k >= 2) {
                b.set(f, 3, hy + k, -2, st(Blocks.WHITE_WOOL));
                b.set(f, 2 + k, hy - 1, -2, st(Blocks.WHITE_WOOL));
                if (hy - k >= 1) b.set(f, 1, hy - k, -2, st(Blocks.WHITE_WOOL));
                b.set(f, 2 - k, hy + 1, -2, st(Blocks.WHITE_WOOL));
            }
        }
    }

    /* ------------------------------------------------------------------ */
    /*  MARAÎCHAGE — parcelle cultivée                                     */
    /* ------------------------------------------------------------------ */
    public static void field(Bati b, Bati.Frame f) {
        // kind 0–5 gives wheat, 6–7 carrots, 8 potatoes and 9 beetroots, each at its ripe age
        // (beetroots top out at 3).
        int w = f.w, d = f.d;
        int kind = b.rng.nextInt(10);
        BlockState crop = kind < 6 ? ((CropBlock) Blocks.WHEAT).getStateForAge(7)
                : kind < 8 ? ((CropBlock) Blocks.CARROTS).getStateForAge(7)
                : kind < 9 ? ((CropBlock) Blocks.POTATOES).getStateForAge(7)
                : ((CropBlock) Blocks.BEETROOTS).getStateForAge(3);
        // Covers the frame plus a one-block ring for the fence. g is the ground height: dirt fills
        // up to ly -2 from one below g when the terrain is lower, and air clears from ly 0 to one
        // above g when it is higher. g = y0-4 gives dirt at ly -5..-2; g = y0+3 gives air at ly
        // 0..4.
        for (int lx = -1; lx <= w; lx++) for (int lz = -1; lz <= d; lz++) {
            boolean ring = lx == -1 || lz == -1 || lx == w || lz == d;
            int g = b.ground(f.x(lx, lz), f.z(lx, lz));
            for (int ly = Math.min(-2, g - f.y0 - 1); ly <= -2; ly++) b.set(f, lx, ly, lz, st(Blocks.DIRT));
            for (int ly = 0; ly <= Math.max(0, g - f.y0) + 1; ly++) b.set(f, lx, ly, lz, st(Blocks.AIR));
            if (ring) {
                b.set(f, lx, -1, lz, st(Blocks.GRASS_BLOCK));
                // Fence gate in the middle of the front ring, oak fence elsewhere.
                b.set(f, lx, 0, lz, (lx == w / 2 && lz == -1) ? Bati.facing(Blocks.SPRUCE_FENCE_GATE, Direction.NORTH) : st(Blocks.OAK_FENCE));
            } else if (lz == d / 2) {
                // The middle row is a water trench at ly -1 over dirt, with nothing planted.
                b.set(f, lx, -1, lz, st(Blocks.WATER)); // la raie d'irrigation
                b.set(f, lx, -2, lz, st(Blocks.DIRT));
            } else {
                // Moisture 7 is the wettest farmland state.
                b.set(f, lx, -1, lz, st(Blocks.FARMLAND).setValue(FarmBlock.MOISTURE, 7));
                b.set(f, lx, 0, lz, crop);
            }
        }
        // Lanterns on top of the two front corner fence posts.
        b.set(f, -1, 1, -1, st(Blocks.LANTERN));
        b.set(f, w, 1, -1, st(Blocks.LANTERN));
        if (b.rng.nextBoolean()) {
            // épouvantail
            int sx = w - 2, sz = d - 2;
            // Scarecrow at (w-2, d-2): fence post, hay body, carved pumpkin head at ly 2, fence
            // arms either side.
            b.set(f, sx, 0, sz, st(Blocks.OAK_FENCE)); b.set(f, sx, 1, sz, st(Blocks.HAY_BLOCK));
            b.set(f, sx, 2, sz, Bati.facing(Blocks.CARVED_PUMPKIN, Direction.NORTH));
            b.set(f, sx - 1, 1, sz, st(Blocks.OAK_FENCE)); b.set(f, sx + 1, 1, sz, st(Blocks.OAK_FENCE));
        }
        // Registers the footprint grown by one to include the fence ring.
        b.cores.add(Bati.Core.rect(f.rect().grow(1), f.y0));
    }

    /* ------------------------------------------------------------------ */
    /*  NIVELLEMENT d'une parcelle : remblai, surface, dégagement          */
    /* ------------------------------------------------------------------ */
    static void level(Bati b, Bati.Frame f, Supplier<BlockState> top) {
        // Per column: dirt from one below ground (or at least y0-2) up to y0-2, the surface block
        // from top at y0-1, then air from y0 to four above the higher of ground and y0, leaving
        // written cells alone. g=y0-4 gives dirt y0-5..y0-2 and air y0..y0+4; g=y0+3 gives dirt
        // only at y0-2 and air up to y0+7. top.get() runs once per column so its choice can vary.
        for (int lx = 0; lx < f.w; lx++) for (int lz = 0; lz < f.d; lz++) {
            int x = f.x(lx, lz), z = f.z(lx, lz), g = b.ground(x, z);
            for (int y = Math.min(g - 1, f.y0 - 2); y <= f.y0 - 2; y++) b.set(x, y, z, st(Blocks.DIRT));
            b.set(x, f.y0 - 1, z, top.get());
            for (int y = f.y0; y <= Math.max(g, f.y0) + 4; y++) if (!b.written(x, y, z)) b.set(x, y, z, st(Blocks.AIR));
        }
        // Registers the levelled footprint at base height y0.
        b.cores.add(Bati.Core.rect(f.rect(), f.y0));
    }

    /* ------------------------------------------------------------------ */
    /*  MARE — bassin naturel (roseaux, nénuphars)                         */
    /* ------------------------------------------------------------------ */
    public static void pond(Bati b, Bati.Frame f) {
        // ccx and ccz are the frame centre and rx, rz the ellipse half-axes, widened by 0.5 in the
        // divisor. k is the squared normalised distance: above 1.5 untouched, 1.0–1.5 bank, below
        // 0.4 two deep, otherwise one deep. With w=9, d=7 the divisors are 3.5 and 3: (4,3) has
        // k=0 (deep), (7,3) 0.73 (shallow), (8,3) 1.31 (bank).
        int w = f.w, d = f.d;
        double ccx = (w - 1) / 2.0, ccz = (d - 1) / 2.0;
        double rx = ccx - 1, rz = ccz - 0.5;
        // Levelling runs first, so the water cuts into a flat grass plot.
        level(b, f, () -> st(Blocks.GRASS_BLOCK));
        for (int lx = 0; lx < w; lx++) for (int lz = 0; lz < d; lz++) {
            double k = Math.pow((lx - ccx) / (rx + 0.5), 2) + Math.pow((lz - ccz) / (rz + 0.5), 2);
            if (k > 1.5) continue;
            if (k > 1.0) { // berge : graviers et sable
                int draw = b.rng.nextInt(5);
                b.set(f, lx, -1, lz, draw < 2 ? st(Blocks.GRAVEL) : draw < 4 ? st(Blocks.SAND) : st(Blocks.GRASS_BLOCK));
                // Sugar cane grows only on the inner bank (k < 1.2), one cell in five, two high.
                if (k < 1.2 && b.rng.nextInt(5) == 0) {
                    b.set(f, lx, 0, lz, st(Blocks.SUGAR_CANE));
                    b.set(f, lx, 1, lz, st(Blocks.SUGAR_CANE));
                }
            } else { // bassin peu profond
                int depth = k < 0.4 ? 2 : 1;
                for (int ly = -depth; ly <= -1; ly++) b.set(f, lx, ly, lz, st(Blocks.WATER));
                // The floor under the deepest water is clay or gravel; where two deep, seagrass
                // replaces the lower water one time in four, and the surface cell gets a lily pad
                // one time in seven.
                b.set(f, lx, -depth - 1, lz, b.rng.nextBoolean() ? st(Blocks.CLAY) : st(Blocks.GRAVEL));
                if (depth == 2 && b.rng.nextInt(4) == 0) b.set(f, lx, -2, lz, st(Blocks.SEAGRASS));
                b.set(f, lx, 0, lz, b.rng.nextInt(7) == 0 ? st(Blocks.LILY_PAD) : st(Blocks.AIR));
            }
        }
        // passerelle de dalles en travers, garde-corps sauf aux abords
        int c = (int) Math.round(ccx), len = (int) Math.ceil(ccz);
        // c is the rounded centre column and len half the depth rounded up. Slabs span the whole
        // depth on c-1..c+1; cells whose rounded distance from the centre row is at most 1 use top
        // slabs, raising the middle, and the outer columns get railings where k < len-1. d=7 gives
        // k = 3, 2, 1, 0, 1, 2, 3, so both fall on lz 2–4.
        for (int lz = 0; lz < d; lz++) {
            int k = (int) Math.round(Math.abs(lz - ccz));
            boolean mid = k <= 1;
            for (int s = -1; s <= 1; s++) {
                b.set(f, c + s, 0, lz, mid ? slab(Blocks.SPRUCE_SLAB, true) : slab(Blocks.SPRUCE_SLAB, false));
                if (s != 0 && k < len - 1) b.set(f, c + s, 1, lz, st(Blocks.SPRUCE_FENCE));
            }
        }
        // lanternes sur poteaux aux deux bouts de la passerelle
        for (int lz : new int[]{0, d - 1}) {
            // Lantern posts stand at c+2, just beyond the railing column, at both ends.
            b.set(f, c + 2, 0, lz, st(Blocks.SPRUCE_FENCE));
            b.set(f, c + 2, 1, lz, st(Blocks.SPRUCE_FENCE));
            b.set(f, c + 2, 2, lz, st(Blocks.LANTERN));
        }
    }

    /* ------------------------------------------------------------------ */
    /*  PÂTURE — enclos avec abri, auge et un peu de bétail                */
    /* ------------------------------------------------------------------ */
    public static void pen(Bati b, Bati.Frame f) {
        // The surface is coarse dirt one time in four, else podzol one time in six, else grass, so
        // about 5 columns in 8 are grass.
        int w = f.w, d = f.d;
        level(b, f, () -> b.rng.nextInt(4) == 0 ? st(Blocks.COARSE_DIRT)
                : b.rng.nextInt(6) == 0 ? st(Blocks.PODZOL) : st(Blocks.GRASS_BLOCK));
        for (int lx = 0; lx < w; lx++) for (int lz = 0; lz < d; lz++) {
            boolean ring = lx == 0 || lz == 0 || lx == w - 1 || lz == d - 1;
            if (ring) b.set(f, lx, 0, lz, (lx == w / 2 && lz == 0)
                    ? Bati.facing(Blocks.SPRUCE_FENCE_GATE, Direction.NORTH) : st(Blocks.SPRUCE_FENCE));
        }
        // abri : auvent de dalles sur poteau
        for (int lx = 1; lx <= 3; lx++) for (int lz = d - 3; lz <= d - 2; lz++)
            b.set(f, lx, 2, lz, slab(b.style.roofSlab, false));
        // Shelter in the back-left corner: slabs over lx 1–3, lz d-3..d-2 at ly 2, one fence post
        // under their front corner, hay beside it.
        b.set(f, 3, 1, d - 3, st(Blocks.SPRUCE_FENCE)); b.set(f, 3, 0, d - 3, st(Blocks.SPRUCE_FENCE));
        b.set(f, 2, 0, d - 3, st(Blocks.HAY_BLOCK));
        b.set(f, w - 3, 0, d - 3, st(Blocks.WATER_CAULDRON).setValue(BlockStateProperties.LEVEL_CAULDRON, 3));
        b.set(f, 0, 1, 0, st(Blocks.LANTERN));
        // One species for the whole pen.
        EntityType<? extends Mob> kind = switch (b.rng.nextInt(4)) {
            case 0 -> EntityType.COW; case 1 -> EntityType.PIG; case 2 -> EntityType.CHICKEN;
            default -> EntityType.SHEEP;
        };
        // Two to four animals at block centres on the base level; lx falls in 2..w-3 and lz in
        // 1..d-4. Math.max(1, …) keeps the nextInt bound positive on frames narrower or shallower
        // than 5.
        int n = 2 + b.rng.nextInt(3);
        for (int i = 0; i < n; i++) {
            int lx = 2 + b.rng.nextInt(Math.max(1, w - 4)), lz = 1 + b.rng.nextInt(Math.max(1, d - 4));
            b.animal(kind, f.x(lx, lz) + 0.5, f.y0, f.z(lx, lz) + 0.5);
        }
    }

    /* ------------------------------------------------------------------ */
    /*  POTAGER — carré clos, rangs de légumes variés                      */
    /* ------------------------------------------------------------------ */
    public static void garden(Bati b, Bati.Frame f) {
        int w = f.w, d = f.d;
        level(b, f, () -> st(Blocks.GRASS_BLOCK));
        BlockState[] crops = {((CropBlock) Blocks.CARROTS).getStateForAge(7), ((CropBlock) Blocks.POTATOES).getStateForAge(7),
                ((CropBlock) Blocks.BEETROOTS).getStateForAge(3), ((CropBlock) Blocks.WHEAT).getStateForAge(5)};
        // Each column takes crops[(lx + off) % 4], so a column holds one crop and off rotates
        // which crop starts the cycle.
        int off = b.rng.nextInt(4); // décalage des rangs de cultures
        for (int lx = 0; lx < w; lx++) for (int lz = 0; lz < d; lz++) {
            boolean ring = lx == 0 || lz == 0 || lx == w - 1 || lz == d - 1;
            if (ring) b.set(f, lx, 0, lz, (lx == w / 2 && lz == 0)
                    ? Bati.facing(Blocks.OAK_FENCE_GATE, Direction.NORTH) : st(Blocks.OAK_FENCE));
            else if (lx == w / 2) {
                // The middle column, inside the fence ring, becomes a water channel at ly -1.
                b.set(f, lx, -1, lz, st(Blocks.WATER));
            } else {
                b.set(f, lx, -1, lz, st(Blocks.FARMLAND).setValue(FarmBlock.MOISTURE, 7));
                b.set(f, lx, 0, lz, crops[(lx + off) % crops.length]);
            }
        }
        // Lily pad on the channel at mid depth.
        b.set(f, w / 2, 0, d / 2, st(Blocks.LILY_PAD)); // nénuphar au milieu de la rigole
        // Grass replaces the farmland under the composter in the front-left inside corner.
        b.set(f, 1, -1, 1, st(Blocks.GRASS_BLOCK));
        b.set(f, 1, 0, 1, st(Blocks.COMPOSTER));
    }

    /* ------------------------------------------------------------------ */
    /*  BÛCHER — rondins empilés sous un auvent                            */
    /* ------------------------------------------------------------------ */
    public static void woodpile(Bati b, Bati.Frame f) {
        int w = f.w, d = f.d;
        level(b, f, () -> b.rng.nextBoolean() ? st(Blocks.COARSE_DIRT) : st(Blocks.GRASS_BLOCK));
        Direction.Axis ax = Direction.Axis.X;
        // Logs lie along x in rows lz 1..d-1, two high, one in four birch, else spruce or oak; an
        // oak third layer half the time. Row 0 is left for the chopping block and barrel.
        for (int lx = 0; lx < w; lx++) for (int lz = 1; lz < d; lz++) {
            for (int ly = 0; ly <= 1; ly++)
                b.set(f, lx, ly, lz, log(b.rng.nextInt(4) == 0 ? Blocks.BIRCH_LOG
                        : (b.rng.nextBoolean() ? Blocks.SPRUCE_LOG : Blocks.OAK_LOG), ax));
            if (b.rng.nextBoolean()) b.set(f, lx, 2, lz, log(Blocks.OAK_LOG, ax));
        }
        // auvent sur poteaux
        for (int lx : new int[]{-1, w}) for (int ly = 0; ly <= 2; ly++)
            b.set(f, lx, ly, d - 1, st(Blocks.SPRUCE_FENCE));
        // Posts one block outside each side on the back row; the slab roof at ly 3 covers lx -1..w
        // and lz 0..d, one row past the back.
        for (int lx = -1; lx <= w; lx++) for (int lz = 0; lz <= d; lz++)
            b.set(f, lx, 3, lz, slab(b.style.roofSlab, false));
        b.set(f, 0, 0, 0, st(Blocks.STRIPPED_OAK_LOG)); // billot
        b.set(f, w - 1, 0, 0, Bati.facing(Blocks.BARREL, Direction.UP));
    }

    /* ------------------------------------------------------------------ */
    /*  APICULTURE — ruches et fleurs de pollinisation                     */
    /* ------------------------------------------------------------------ */
    public static void beehives(Bati b, Bati.Frame f) {
        int w = f.w, d = f.d;
        level(b, f, () -> st(Blocks.GRASS_BLOCK));
        // Every second column of the back row gets a top slab with a hive on it facing north,
        // toward the flowers.
        for (int lx = 0; lx < w; lx += 2) {
            b.set(f, lx, 0, d - 1, slab(Blocks.SPRUCE_SLAB, true));
            b.set(f, lx, 1, d - 1, Bati.facing(Blocks.BEEHIVE, Direction.NORTH));
        }
        // Flowers fill rows 0..d-2, two cells in three, six kinds equally likely.
        for (int lx = 0; lx < w; lx++) for (int lz = 0; lz < d - 1; lz++)
            if (b.rng.nextInt(3) != 0) {
                Block fl = switch (b.rng.nextInt(6)) {
                    case 0 -> Blocks.CORNFLOWER; case 1 -> Blocks.ALLIUM; case 2 -> Blocks.OXEYE_DAISY;
                    case 3 -> Blocks.POPPY; case 4 -> Blocks.AZURE_BLUET; default -> Blocks.DANDELION;
                };
                b.set(f, lx, 0, lz, st(fl));
            }
    }

    /* ------------------------------------------------------------------ */
    /*  CHARIOT                                                            */
    /* ------------------------------------------------------------------ */
    /**
     * Chariot : brancards, ridelles, ballot et tonneau, arrêté le long d'une rue.
     */
    public static void cart(Bati b, Bati.Frame f) {
        // brancards et plateau
        for (int lx = 0; lx <= 1; lx++) {
            // Shafts are fences at lz 0; the bed is top slabs on lz 1–3, lx 0–1.
            b.set(f, lx, 0, 0, st(Blocks.SPRUCE_FENCE));
            for (int lz = 1; lz <= 3; lz++) b.set(f, lx, 0, lz, slab(Blocks.SPRUCE_SLAB, true));
        }
        // ridelles
        b.set(f, -1, 0, 2, st(Blocks.SPRUCE_TRAPDOOR).setValue(TrapDoorBlock.FACING, Direction.WEST)
                .setValue(TrapDoorBlock.OPEN, true));
        // Open trapdoors on both sides of the bed at lz 2 serve as side boards.
        b.set(f, 2, 0, 2, st(Blocks.SPRUCE_TRAPDOOR).setValue(TrapDoorBlock.FACING, Direction.EAST)
                .setValue(TrapDoorBlock.OPEN, true));
        // chargement : ballot + tonneau (+ citrouille une fois sur deux)
        b.set(f, 0, 1, 2, st(Blocks.HAY_BLOCK));
        b.set(f, 1, 1, 3, Bati.facing(Blocks.BARREL, Direction.UP));
        if (b.rng.nextBoolean()) b.set(f, 1, 1, 2, st(Blocks.PUMPKIN));
        // f.sub(-1, 0, 4, 4) spans lx -1..2 and lz 0..3, taking in both side boards.
        b.cores.add(Bati.Core.rect(f.sub(-1, 0, 4, 4).rect(), f.y0));
    }

    /**
     * Builds a mound over the frame plus margins (lx -2..w+1, lz 1..d+2) whose height falls off
     * elliptically from (c, 0.7·d): hgt = round(8·(1 - dist²) + 1.5·noise), so the centre reaches
     * 8 plus the noise term and columns with hgt ≤ 0 are skipped. A three-wide gallery with a rail
     * is then cut through it along z from lz 0 to d-1 and closed by a mossy wall at lz d.
     */
    public static void mine(Bati b, Bati.Frame f) {
        int w = f.w, d = f.d, c = w / 2;
        for (int lx = -2; lx <= w + 1; lx++) for (int lz = 1; lz <= d + 2; lz++) {
            double dist = Math.hypot((lx - c) / (w / 2.0 + 1.5), (lz - d * 0.7) / (d * 0.65));
            int hgt = (int) Math.round(8 * (1.0 - dist * dist) + b.noise(f.x(lx, lz), f.z(lx, lz)) * 1.5);
            if (hgt <= 0) continue;
            int g = b.ground(f.x(lx, lz), f.z(lx, lz)) - f.y0;
            // g is the ground relative to the base; each column is filled from one below the lower
            // of ground and base up to hgt-1, the top block grass or moss.
            for (int ly = Math.min(g, 0) - 1; ly < hgt; ly++) {
                BlockState s = (ly == hgt - 1) ? (b.rng.nextInt(3) == 0 ? st(Blocks.MOSS_BLOCK) : st(Blocks.GRASS_BLOCK))
                        : b.rng.nextInt(5) == 0 ? st(Blocks.ANDESITE) : b.rng.nextInt(4) == 0 ? st(Blocks.MOSSY_COBBLESTONE)
                        : b.rng.nextInt(3) == 0 ? st(Blocks.COBBLESTONE) : st(Blocks.STONE);
                b.set(f, lx, ly, lz, s);
            }
            if (b.rng.nextInt(9) == 0) b.set(f, lx, hgt, lz, b.rng.nextBoolean() ? st(Blocks.SHORT_GRASS) : st(Blocks.FERN));
        }
        // galerie + rails
        for (int lz = 0; lz <= d - 1; lz++) {
            // The gallery is three wide and three high over a gravel or cobble floor at ly -1,
            // with a north-south rail on the centre column.
            for (int lx = c - 1; lx <= c + 1; lx++) {
                b.set(f, lx, -1, lz, b.rng.nextBoolean() ? st(Blocks.GRAVEL) : st(Blocks.COBBLESTONE));
                for (int ly = 0; ly <= 2; ly++) b.set(f, lx, ly, lz, st(Blocks.AIR));
            }
            b.set(f, c, 0, lz, st(Blocks.RAIL).setValue(RailBlock.SHAPE, RailShape.NORTH_SOUTH));
            // Every third lz gets a frame: posts at c±2 and a lintel at ly 3.
            if (lz % 3 == 0) {
                for (int ly = 0; ly <= 2; ly++) {
                    b.set(f, c - 2, ly, lz, log(Blocks.DARK_OAK_LOG, Direction.Axis.Y));
                    b.set(f, c + 2, ly, lz, log(Blocks.DARK_OAK_LOG, Direction.Axis.Y));
                }
                for (int lx = c - 2; lx <= c + 2; lx++) b.set(f, lx, 3, lz, log(Blocks.DARK_OAK_LOG, Direction.Axis.X));
                // The entrance frame at lz 0 gets no lantern.
                if (lz > 0) b.set(f, c - 1, 2, lz, Bati.hanging());
            }
        }
        // Closes the gallery end at lz d, from the floor to the lintel height.
        for (int lx = c - 1; lx <= c + 1; lx++) for (int ly = -1; ly <= 3; ly++) b.set(f, lx, ly, d, st(Blocks.MOSSY_COBBLESTONE));
        // Barrels with lanterns flank the entrance three columns either side of the rail.
        b.set(f, c - 3, 0, 0, Bati.facing(Blocks.BARREL, Direction.UP));
        b.set(f, c + 3, 0, 0, Bati.facing(Blocks.BARREL, Direction.UP));
        b.set(f, c + 3, 1, 0, st(Blocks.LANTERN));
        b.set(f, c - 3, 1, 0, st(Blocks.LANTERN));
    }

    /* ------------------------------------------------------------------ */
    /*  ENTREPÔT                                                           */
    /* ------------------------------------------------------------------ */
    /** Entrepôt : façade à arcades de pierre, réserves de fûts et de foin,
     *  lanternes suspendues à la charpente. */
    public static void warehouse(Bati b, Bati.Frame f) {
        // H is the wall height (ly 0..4). On the façade lx % 3 == 0 marks piers with a chiseled
        // cap; between them the top row is b.stone() and the row below holds upside-down stairs,
        // west-facing beside the western pier (m==1) and east-facing beside the eastern one
        // (m==2), forming arch shoulders over the open bay. w=10 gives piers at 0, 3, 6, 9 and
        // bays 1–2, 4–5, 7–8.
        int w = f.w, d = f.d, H = 5;
        for (int lx = 0; lx < w; lx++) for (int lz = 0; lz < d; lz++) {
            boolean edge = lx == 0 || lz == 0 || lx == w - 1 || lz == d - 1;
            b.set(f, lx, -1, lz, edge ? st(Blocks.STONE_BRICKS)
                    : (b.rng.nextInt(4) == 0 ? st(Blocks.COBBLESTONE) : st(Blocks.SPRUCE_PLANKS)));
            for (int ly = 0; ly < H; ly++) {
                BlockState s;
                if (lz == 0) { // façade : piliers tous les 3 blocs, baies à arc entre eux
                    int m = lx % 3;
                    if (m == 0) s = ly == H - 1 ? st(Blocks.CHISELED_STONE_BRICKS) : (ly == 0 ? b.rough() : st(Blocks.STONE_BRICKS));
                    else if (ly == H - 1) s = b.stone();
                    else if (ly == H - 2) s = stairs(Blocks.STONE_BRICK_STAIRS, m == 1 ? Direction.WEST : Direction.EAST, true);
                    else s = st(Blocks.AIR);
                } else if (edge) {
                    // Back corners get dark oak posts; the rest of the side and back walls are
                    // b.rough() at ly 0 and b.stone() above.
                    s = ((lx == 0 || lx == w - 1) && lz == d - 1) ? log(Blocks.DARK_OAK_LOG, Direction.Axis.Y)
                            : (ly == 0 ? b.rough() : b.stone());
                } else s = st(Blocks.AIR);
                b.set(f, lx, ly, lz, s);
            }
        }
        // fenêtres du mur du fond
        for (int lx = 2; lx < w - 2; lx += 4) b.set(f, lx, 2, d - 1, st(Blocks.GLASS_PANE));
        // Ridge along x from the top wall row; ridge is needed for the chain lengths below.
        int ridge = gableRoof(b, f, 0, 0, w - 1, d - 1, H - 1, true, b.style.roof, b.style.roofSlab, b.style.trim, b::stone);
        // réserves : fûts et foin au fond
        for (int lx = 1; lx < w - 1; lx++) for (int lz = d - 3; lz <= d - 2; lz++)
            if (b.rng.nextInt(4) != 0) {
                // Rows d-3 and d-2 are filled three cells in four, hay one time in four and
                // barrels otherwise, with a second barrel on top one time in three.
                b.set(f, lx, 0, lz, b.rng.nextInt(4) == 0 ? st(Blocks.HAY_BLOCK) : Bati.facing(Blocks.BARREL, Direction.UP));
                if (b.rng.nextInt(3) == 0) b.set(f, lx, 1, lz, st(Blocks.BARREL));
            }
        b.set(f, 1, 0, 1, st(Blocks.COMPOSTER));
        b.set(f, w - 2, 0, 1, Bati.facing(Blocks.CHEST, Direction.WEST));
        // Cobwebs at ly 3 in two back corners and one front corner.
        for (int[] c : new int[][]{{1, 3, d - 2}, {w - 2, 3, d - 2}, {1, 3, 1}}) b.set(f, c[0], c[1], c[2], st(Blocks.COBWEB));
        // lanternes pendues à des chaînes sous le faîtage
        for (int lx = 2; lx < w - 2; lx += 4) {
            // Chains run from the top wall row to just under the ridge at mid depth, with the
            // lantern below them at H-2, on the same columns as the back windows.
            for (int ly = H - 1; ly < ridge; ly++) b.set(f, lx, ly, d / 2, st(Blocks.CHAIN));
            b.set(f, lx, H - 2, d / 2, Bati.hanging());
        }
    }

    /* ------------------------------------------------------------------ */
    /*  CONSTRUCTIONS NAUTIQUES — ponton, voilier                          */
    /* ------------------------------------------------------------------ */
    /**
     * Ponton posé dans l'eau depuis la berge : platelage élargi au bout, pilotis
     * à lanternes, potence à tonneau suspendu, tonneaux à la naissance, une barque
     * amarrée et, si la jetée est assez longue, un voilier à côté.
     *
     * @param sx x de la naissance du ponton (sur la berge, eau devant)
     * @param out direction de progression (horizontale)
     * @return true si un ponton a été posé
     */
    public static boolean dock(Bati b, int sx, int sz, Direction out, int maxLen) {
        // Walks outward from the start: dry cells before any water are skipped as bank, the first
        // wet cell fixes wy through b.waterTop, L follows each further wet cell, and the first dry
        // cell after water ends the walk. Example: k 1–2 dry, 3–10 wet, 11 dry gives L=10. A dock
        // needs L ≥ 6 and a found surface.
        int L = 0, wy = Integer.MIN_VALUE;
        for (int k = 1; k <= maxLen; k++) {
            int x = sx + out.getStepX() * k, z = sz + out.getStepZ() * k;
            if (!b.wet(x, z)) { if (L > 0) break; else continue; } // saute la berge
            if (wy == Integer.MIN_VALUE) wy = b.waterTop(x, z);
            L = k;
        }
        if (L < 6 || wy == Integer.MIN_VALUE) return false;
        // side is the clockwise neighbour of out, so positive s is on the right when looking
        // outward.
        Direction side = out.getClockWise();
        // platelage 3 de large, dégagé au-dessus là où le sol ne dépasse pas l'eau
        for (int k = 0; k <= L; k++) {
            // Decking runs from k=0 on the bank to L at height wy.
            int x = sx + out.getStepX() * k, z = sz + out.getStepZ() * k;
            // Three wide along the length, five wide on the last three steps L-2..L.
            int half = k >= L - 2 ? 2 : 1; // le bout s'évase en plateforme
            for (int s = -half; s <= half; s++) {
                int px = x + side.getStepX() * s, pz = z + side.getStepZ() * s;
                b.set(px, wy, pz, st(Blocks.SPRUCE_PLANKS));
                // Air is cleared two high only where the ground is not above wy, and never on
                // written cells.
                if (b.ground(px, pz) <= wy) {
                    for (int y = wy + 1; y <= wy + 2; y++) if (!b.written(px, y, pz)) b.set(px, y, pz, st(Blocks.AIR));
                }
            }
            // Piles every third step and at the end, one block outside each deck edge, from one
            // below the ground to wy+1; lanterns go on every sixth step and at the end.
            if (k % 3 == 0 || k == L) { // pilotis de soutien sur les côtés, lanterne un sur deux
                for (int s : new int[]{-half - 1, half + 1}) {
                    int px = x + side.getStepX() * s, pz = z + side.getStepZ() * s;
                    for (int y = b.ground(px, pz) - 1; y <= wy + 1; y++) b.set(px, y, pz, log(Blocks.SPRUCE_LOG, Direction.Axis.Y));
                    if (k % 6 == 0 || k == L) b.set(px, wy + 2, pz, st(Blocks.LANTERN));
                }
            }
        }
        // potence au bout : poteau, bras, chaîne et tonneau suspendu
        int ex = sx + out.getStepX() * L + side.getStepX() * 2, ez = sz + out.getStepZ() * L + side.getStepZ() * 2;
        // Crane at the end on the right deck edge (side offset 2): post to wy+5, an arm three
        // blocks further right, a brace stair under its first block and a barrel on a chain at
        // side offset 5.
        for (int y = wy + 1; y <= wy + 5; y++) b.set(ex, y, ez, log(Blocks.SPRUCE_LOG, Direction.Axis.Y));
        for (int k = 1; k <= 3; k++) b.set(ex + side.getStepX() * k, wy + 5, ez + side.getStepZ() * k, log(Blocks.SPRUCE_LOG, side.getAxis()));
        b.set(ex + side.getStepX(), wy + 4, ez + side.getStepZ(), stairs(Blocks.SPRUCE_STAIRS, side.getOpposite(), true));
        int hx = ex + side.getStepX() * 3, hz = ez + side.getStepZ() * 3;
        b.set(hx, wy + 4, hz, st(Blocks.CHAIN)); b.set(hx, wy + 3, hz, st(Blocks.BARREL));
        // au début du ponton : tonneaux
        int bx = sx + out.getStepX() + side.getStepX() * -1, bz = sz + out.getStepZ() + side.getStepZ() * -1;
        // Barrels at steps 1 and 2 on the left deck column, plus one stacked at step 1.
        b.set(bx, wy + 1, bz, st(Blocks.BARREL));
        b.set(bx + out.getStepX(), wy + 1, bz + out.getStepZ(), st(Blocks.BARREL));
        b.set(bx, wy + 2, bz, st(Blocks.BARREL));
        // barque amarrée près du bout, ajoutée au monde après la construction
        double boatX = sx + out.getStepX() * (L - 3) + side.getStepX() * -3 + 0.5;
        // The boat goes three steps before the end and three to the left, at block centres and 0.4
        // below wy.
        double boatZ = sz + out.getStepZ() * (L - 3) + side.getStepZ() * -3 + 0.5;
        float yaw = out.toYRot() + 90f;
        // wy is assigned in the loop and cannot be captured by the lambda, so its value is copied
        // into an effectively final local.
        int fy = wy;
        // The boat is created only when the queued action runs with the server level; a null from
        // create skips it.
        b.after.add(serverLevel -> {
            Boat boat = EntityType.BOAT.create(serverLevel);
            if (boat == null) return;
            boat.moveTo(boatX, fy - 0.4, boatZ, yaw, 0f);
            boat.addTag("dornetor_lieu");
            serverLevel.addFreshEntity(boat);
        });
        // les jetées assez longues accueillent un voilier à côté du ponton
        if (L >= 12) sailboat(b, sx + out.getStepX() * (L - 6) + side.getStepX() * 5,
                sz + out.getStepZ() * (L - 6) + side.getStepZ() * 5, wy, out);
        // Jetties of L ≥ 12 also get the sailboat above, centred six steps before the end and five
        // to the right; it is abandoned unless its water area is free. The start-to-end rectangle
        // grown by two is registered at wy+1, the deck-top height.
        b.cores.add(Bati.Core.rect(Bati.Rect.of(sx, sz, sx + out.getStepX() * L, sz + out.getStepZ() * L).grow(2), wy + 1));
        return true;
    }

    /**
     * Petit voilier sur l'eau : coque de planches à pointes en escalier, mât,
     * voile rayée et tonneau. Renonce si le plan d'eau n'est pas libre.
     *
     * @param along axe proue→poupe, horizontal et cardinal
     */
    public static void sailboat(Bati b, int cx, int cz, int wy, Direction along) {
        // side is clockwise of along, so s counts across the boat and k along it.
        Direction side = along.getClockWise();
        // 1 — encombrement : plan d'eau libre 7x5 requis (longueur 7, largeur 5)
        for (int k = -3; k <= 3; k++) for (int s = -2; s <= 2; s++) {
            // The 7x5 area at wy must be all wet and unwritten; one failing cell returns before
            // anything is placed.
            int x = cx + along.getStepX() * k + side.getStepX() * s;
            int z = cz + along.getStepZ() * k + side.getStepZ() * s;
            if (!b.wet(x, z) || b.written(x, wy, z)) return;
        }
        // 2 — coque : fond de planches, pointes en escalier, bordés en dalles
        for (int k = -3; k <= 3; k++) for (int s = -1; s <= 1; s++) {
            // Planks at wy-1 cover 7x3 except the tip corners; each tip is a single stair facing
            // toward the middle, and the sides are bottom slabs at wy.
            boolean tip = Math.abs(k) == 3;
            if (tip && s != 0) continue;
            int x = cx + along.getStepX() * k + side.getStepX() * s;
            int z = cz + along.getStepZ() * k + side.getStepZ() * s;
            b.set(x, wy - 1, z, st(Blocks.SPRUCE_PLANKS));
            if (tip) b.set(x, wy, z, stairs(Blocks.SPRUCE_STAIRS, k > 0 ? along.getOpposite() : along, false));
            else if (s != 0) b.set(x, wy, z, slab(Blocks.SPRUCE_SLAB, false));
        }
        // The mast rises at the centre from wy to wy+6, where the yard crosses it.
        for (int y = wy; y <= wy + 6; y++) b.set(cx, y, cz, st(Blocks.SPRUCE_FENCE)); // mât au milieu
        // vergue et voile rayée
        for (int s = -2; s <= 2; s++) {
            // The sail hangs one step forward of the mast, five wide, wool from wy+2 to wy+5
            // striped by floorMod(s, 2): s = -2..2 gives red, white, red, white, red.
            int x = cx + side.getStepX() * s, z = cz + side.getStepZ() * s;
            b.set(x + along.getStepX(), wy + 6, z + along.getStepZ(), st(Blocks.SPRUCE_FENCE));
            for (int y = wy + 2; y <= wy + 5; y++)
                b.set(x + along.getStepX(), y, z + along.getStepZ(), st(Math.floorMod(s, 2) == 0 ? Blocks.RED_WOOL : Blocks.WHITE_WOOL));
        }
        // tonneau à l'arrière
        b.set(cx - along.getStepX() * 2, wy, cz - along.getStepZ() * 2, Bati.facing(Blocks.BARREL, Direction.UP));
    }

    /** Objets posés devant les façades : foin et tonneaux. */
    public static void props(Bati b, int x, int z) {
        // y is the cell above topSolid; nothing is placed unless it stands on ground and is free.
        int y = b.topSolid(x, z) + 1;
        if (!(b.onGround(x, y - 1, z) && b.free(x, y, z))) return;
        // Hay one time in three, else a barrel; then optional barrels at +x and on top, each only
        // on free cells.
        b.set(x, y, z, b.rng.nextInt(3) == 0 ? st(Blocks.HAY_BLOCK) : Bati.facing(Blocks.BARREL, Direction.UP));
        if (b.rng.nextBoolean() && b.free(x + 1, y, z)) b.set(x + 1, y, z, st(Blocks.BARREL));
        if (b.rng.nextInt(3) == 0 && b.free(x, y + 1, z)) b.set(x, y + 1, z, st(Blocks.BARREL));
    }

    /** Fleurs et herbes éparses sur l'herbe autour d'un point. */
    public static void flowers(Bati b, int x, int z, int r) {
        // Scans a square of side 2r+1 and skips two cells in three. A cell is used only when its
        // top block is grass and the cell above is free and air; it gets a flower one time in
        // three, azalea leaves one in six, short grass otherwise.
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            if (b.rng.nextInt(3) != 0) continue;
            int y = b.topSolid(x + dx, z + dz);
            BlockState g = b.get(x + dx, y, z + dz);
            if (g.is(Blocks.GRASS_BLOCK) && b.free(x + dx, y + 1, z + dz) && b.get(x + dx, y + 1, z + dz).isAir())
                b.set(x + dx, y + 1, z + dz, b.rng.nextInt(3) == 0 ? b.flower()
                        : b.rng.nextInt(4) == 0 ? leaves(Blocks.AZALEA_LEAVES) : st(Blocks.SHORT_GRASS));
        }
    }

    /* ------------------------------------------------------------------ */
    /*  utilitaire                                                         */
    /* ------------------------------------------------------------------ */
    static BlockPos at(Bati.Frame f, int lx, int ly, int lz) { return f.pos(lx, ly, lz); }
}

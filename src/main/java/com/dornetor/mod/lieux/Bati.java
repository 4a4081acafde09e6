/*
 * Buffers every block of one generated place in real world coordinates, reads through that buffer
 * to the live level, and commits it to the level in staged steps. Terrain queries (ground,
 * topSolid, wet) decide where things go, so bodies sit on the actual relief; seat records each
 * body as a Core, which blend and the tree-felling passes read later. Frame maps a body's local
 * coordinates to the world by quarter turns, so the same build code works for any facing. The
 * expected order is: write and seat bodies, blend, then capture or build, both of which first run
 * finishTrees once. Callbacks in after run only once every buffered block and connection shape is
 * placed.
 */
package com.dornetor.mod.lieux;

import com.dornetor.mod.dungeon.DungeonAssembler;
import com.dornetor.mod.dungeon.DungeonTerrain;
import com.dornetor.mod.util.StagedWork;
import com.dornetor.mod.util.TreeFell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Bati : écrit un lieu dans le monde. Les coordonnées sont les vraies
 * coordonnées de monde — il n'y a pas de grille — et tout s'écrit dans un
 * tampon avant d'être commis en étapes (StagedWork).
 *
 * Le sol n'est pas plat : chaque méthode qui pose quelque chose au sol
 * demande où est le sol réel. Autour des corps posés, le relief est
 * raccordé à leur niveau (blend) : talus et coupes répartis sur plusieurs
 * blocs plutôt que des à-pics aux bords.
 */
public final class Bati {

    public final ServerLevel lv;
    /**
     * Materials, tree shapes, blend noise-free choices and animal yaw all draw from this one
     * stream. The same seed therefore gives the same place only if the same calls happen in the
     * same order.
     */
    public final RandomSource rng;   // déterministe : mêmes graines, même lieu
    /**
     * Also feeds hash and noise, which do not consume rng, so their values do not depend on call
     * order.
     */
    public final long seed;

    /** Tampon d'écriture, dans l'ordre de pose. */
    private final Map<Long, BlockState> buf = new LinkedHashMap<>();
    /**
     * Keyed by BlockPos.asLong(x, 0, z), one entry per column. Entries are never removed, so
     * ground reports the world as first queried, not any buffered change.
     */
    private final Map<Long, Integer> groundCache = new HashMap<>();
    /** Callbacks exécutés APRÈS le commit du tampon. */
    public final List<Consumer<ServerLevel>> after = new ArrayList<>();
    /** Masses portantes posées (seat). */
    public final List<Core> cores = new ArrayList<>();
    /** Boîtes à ne jamais entamer en abattant les arbres. */
    public final List<BoundingBox> protect = new ArrayList<>();
    /** Les cases posées en passage (pave). */
    private final List<long[]> paved = new ArrayList<>();
    /**
     * Guards finishTrees, which both capture and build call, so the felling passes run at most
     * once.
     */
    private boolean treesDone;
    /**
     * Start at the opposite extremes so the first set replaces them. While nothing is written,
     * maxY stays Integer.MIN_VALUE, which topSolid tests.
     */
    int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

    public Bati(ServerLevel lv, long seed) {
        this.lv = lv;
        this.seed = seed;
        this.rng = RandomSource.create(seed);
    }

    // ---------- relief : le monde tel qu'il est ----------

    /** Y de la surface au point (x,z) — demandé au terrain, mis en cache. */
    public int ground(int x, int z) {
        // DungeonAssembler.groundAt is asked once per column; repeated queries from pave, blend
        // and seat hit the cache.
        return groundCache.computeIfAbsent(BlockPos.asLong(x, 0, z),
                k -> DungeonAssembler.groundAt(lv, x, z));
    }

    /**
     * Reads the world, not the buffer, at the ground Y. A water source or a waterlogged block both
     * count as wet.
     */
    public boolean wet(int x, int z) {
        return !lv.getBlockState(new BlockPos(x, ground(x, z), z)).getFluidState().isEmpty();
    }

    /** Premier Y sans fluide à partir du sol, dans la colonne (x,z). */
    public int waterTop(int x, int z) {
        // Climbs from ground while the block holds fluid, stopping at max build height. With
        // ground 62 and water at 62 and 63, the result is 64.
        int y = ground(x, z);
        while (!lv.getBlockState(new BlockPos(x, y, z)).getFluidState().isEmpty()
                && y < lv.getMaxBuildHeight()) y++;
        return y;
    }

    /** Y du premier bloc plein en descendant dans la colonne (x,z), en
     *  passant l'air, les feuilles, les troncs et ce qui est remplaçable
     *  sans fluide. */
    public int topSolid(int x, int z) {
        // On part au moins 16 blocs au-dessus du sol ; si l'on a déjà écrit,
        // jusqu'au sommet de l'écriture, borné à 40 blocs au-dessus du sol.
        int hi = Math.max(ground(x, z) + 16,
                maxY == Integer.MIN_VALUE ? 0 : Math.min(maxY + 1, ground(x, z) + 40));
        // Example with ground 70: nothing written gives hi = max(86, 0) = 86; maxY 95 gives
        // min(96, 110) = 96; maxY 200 is capped at 110. The scan reads through get, so buffered
        // blocks count.
        int y = hi;
        while (y > lv.getMinBuildHeight()) {
            BlockState s = get(x, y, z);
            // A block is solid when it is not air and is either not replaceable or holds fluid, so
            // a water surface stops the scan. Leaves and logs are skipped, so trees never count as
            // the top. If nothing is found, the minimum build height is returned.
            if (!s.isAir() && (!s.canBeReplaced() || !s.getFluidState().isEmpty())
                    && !s.is(BlockTags.LEAVES) && !s.is(BlockTags.LOGS)) return y;
            y--;
        }
        return lv.getMinBuildHeight();
    }

    /** Percentile des reliefs du rectangle. */
    public int percentile(Rect r, double q) {
        List<Integer> v = new ArrayList<>();
        for (int x = r.x0; x <= r.x1; x++) for (int z = r.z0; z <= r.z1; z++) v.add(ground(x, z));
        v.sort(Integer::compare);
        return v.get(Math.min(v.size() - 1, (int) (v.size() * q)));
    }

    /** Médiane du relief du rectangle. */
    public int median(Rect r) {
        // Index size / 2 is the upper median for even counts: 16 values pick index 8.
        List<Integer> v = new ArrayList<>();
        for (int x = r.x0; x <= r.x1; x++) for (int z = r.z0; z <= r.z1; z++) v.add(ground(x, z));
        v.sort(Integer::compare);
        return v.get(v.size() / 2);
    }

    // ---------- écriture ----------

    /** Pose dans le tampon et retient l'étendue écrite. */
    public void set(int x, int y, int z, BlockState s) {
        // In a LinkedHashMap, rewriting an existing key keeps its first position, so commit order
        // follows the first write. The extent only grows, even if a block is later overwritten
        // with air.
        buf.put(BlockPos.asLong(x, y, z), s);
        if (x < minX) minX = x;
        if (y < minY) minY = y;
        if (z < minZ) minZ = z;
        if (x > maxX) maxX = x;
        if (y > maxY) maxY = y;
        if (z > maxZ) maxZ = z;
    }

    public void set(BlockPos p, BlockState s) { set(p.getX(), p.getY(), p.getZ(), s); }

    /** Lire : le tampon si l'on y a écrit, le monde sinon. */
    public BlockState get(int x, int y, int z) {
        // Buffered states shadow the world, so every later query sees what this place will become.
        BlockState s = buf.get(BlockPos.asLong(x, y, z));
        return s != null ? s : lv.getBlockState(new BlockPos(x, y, z));
    }

    /** A-t-on écrit à cet endroit dans ce lieu ? */
    public boolean written(int x, int y, int z) {
        // Also true for buffered air, so air laid by seat, later or fell counts as written and
        // protects that cell from blend and felling.
        return buf.containsKey(BlockPos.asLong(x, y, z));
    }

    /** Style du lieu. */
    public Pieces.Style style = Pieces.Style.ARDOISE;

    /** Le tampon reçoit de l'AIR ; l'état réel est posé après le commit. */
    public void later(int x, int y, int z, BlockState s) {
        set(x, y, z, st(Blocks.AIR));
        // The air placeholder marks the cell as written and widens the extent, so nothing else
        // lands there. Flag 3 in the callback makes the real state notify neighbours and reach
        // clients.
        BlockPos p = new BlockPos(x, y, z);
        after.add(lv -> lv.setBlock(p, s, 3));
    }

    /** Comme later, en coordonnées locales ; s est l'état dans le repère local. */
    public void later(Frame f, int lx, int ly, int lz, BlockState s) {
        // The state is given in local orientation and turned by the frame's quarter turn, as
        // set(Frame, …) does.
        later(f.x(lx, lz), f.y0 + ly, f.z(lx, lz), s.rotate(f.rot));
    }

    /** Un animal posé après le commit, persistant et étiqueté. */
    public void animal(EntityType<? extends Mob> type, double x, double y, double z) {
        // Deferred until after the commit. If type.create returns null, nothing is spawned. The
        // yaw is drawn from rng when the callback runs, after all building draws.
        after.add(lv -> {
            Mob m = type.create(lv);
            if (m == null) return;
            m.moveTo(x, y, z, rng.nextFloat() * 360f, 0f);
            m.setPersistenceRequired();
            m.addTag("dornetor_lieu");
            lv.addFreshEntity(m);
        });
    }

    /** Libre : de l'air, ou un bloc remplaçable sans fluide qui n'est pas une feuille. */
    public boolean free(int x, int y, int z) {
        // Water and leaves are not free, so blend fills and new leaves never replace water or
        // existing foliage.
        BlockState s = get(x, y, z);
        return s.isAir()
                || (s.canBeReplaced() && s.getFluidState().isEmpty()
                    && !s.is(BlockTags.LEAVES));
    }

    /**
     * Corners may come in any order; both ends are inclusive.
     */
    public void fill(int x0, int y0, int z0, int x1, int y1, int z1, BlockState s) {
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
            for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++)
                for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++)
                    set(x, y, z, s);
    }

    /**
     * Covers every buffered write, including air placed by seat, blend and felling.
     */
    public BoundingBox bounds() { return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ); }
    public int size() { return buf.size(); }

    // ---------- matériaux ----------

    public static BlockState st(Block b) { return b.defaultBlockState(); }

    /** Choix pondéré (bloc, poids, bloc, poids…) dans le rng du Bati. */
    private BlockState pick(Object... weighted) {
        // Sums the weights, draws k in [0, total), and subtracts each weight until k goes
        // negative. For stone(), the total is 100; k = 45 gives 45 − 40 = 5, then 5 − 9 = −4, so
        // cracked stone bricks. Arguments must alternate Block and Integer, and a zero total makes
        // nextInt throw.
        int total = 0;
        for (int i = 1; i < weighted.length; i += 2) total += (int) weighted[i];
        int k = rng.nextInt(total);
        for (int i = 0; i < weighted.length; i += 2) {
            k -= (int) weighted[i + 1];
            if (k < 0) return st((Block) weighted[i]);
        }
        return st((Block) weighted[0]);
    }

    /**
     * Each palette's weights sum to 100, so every weight reads as a percentage, here 40% stone
     * bricks.
     */
    public BlockState stone() {
        return pick(Blocks.STONE_BRICKS, 40, Blocks.CRACKED_STONE_BRICKS, 9,
                Blocks.MOSSY_STONE_BRICKS, 16, Blocks.COBBLESTONE, 14,
                Blocks.MOSSY_COBBLESTONE, 8, Blocks.ANDESITE, 6, Blocks.STONE, 7);
    }
    public BlockState rough() {
        return pick(Blocks.COBBLESTONE, 36, Blocks.MOSSY_COBBLESTONE, 26, Blocks.STONE, 14,
                Blocks.ANDESITE, 10, Blocks.MOSSY_STONE_BRICKS, 8, Blocks.TUFF, 6);
    }
    public BlockState paving() {
        return pick(Blocks.STONE_BRICKS, 18, Blocks.COBBLESTONE, 20, Blocks.MOSSY_COBBLESTONE, 10,
                Blocks.GRAVEL, 10, Blocks.COARSE_DIRT, 12, Blocks.DIRT_PATH, 16,
                Blocks.MOSSY_STONE_BRICKS, 8, Blocks.PACKED_MUD, 6);
    }
    public BlockState path() {
        return pick(Blocks.DIRT_PATH, 56, Blocks.COARSE_DIRT, 18, Blocks.GRAVEL, 12,
                Blocks.COBBLESTONE, 7, Blocks.PACKED_MUD, 7);
    }
    public BlockState plaster() {
        return pick(Blocks.CALCITE, 70, Blocks.POLISHED_DIORITE, 18, Blocks.SMOOTH_SANDSTONE, 12);
    }
    /** Une fleur prise dans la palette — le rng du Bati, donc le même
     *  bouquet à chaque rejeu. */
    public BlockState flower() {
        return pick(Blocks.POPPY, 20, Blocks.DANDELION, 14, Blocks.ALLIUM, 12,
                Blocks.AZURE_BLUET, 10, Blocks.OXEYE_DAISY, 12, Blocks.CORNFLOWER, 10,
                Blocks.LILY_OF_THE_VALLEY, 8, Blocks.RED_TULIP, 10, Blocks.WHITE_TULIP, 4);
    }

    /**
     * The block must carry the stair properties, or setValue throws.
     */
    public static BlockState stairs(Block b, Direction facing, boolean top) {
        return st(b).setValue(StairBlock.FACING, facing)
                .setValue(StairBlock.HALF, top ? Half.TOP : Half.BOTTOM);
    }

    public static BlockState slab(Block b, boolean top) {
        return st(b).setValue(SlabBlock.TYPE, top ? SlabType.TOP : SlabType.BOTTOM);
    }

    /**
     * The block must carry AXIS, such as a log; otherwise setValue throws.
     */
    public static BlockState log(Block b, Direction.Axis axis) {
        return st(b).setValue(BlockStateProperties.AXIS, axis);
    }

    /**
     * Persistent leaves do not decay when no log is near, which matters for branch-end clusters
     * and weeping strands far from the trunk.
     */
    public static BlockState leaves(Block b) {
        BlockState s = st(b);
        return s.hasProperty(LeavesBlock.PERSISTENT)
                ? s.setValue(LeavesBlock.PERSISTENT, true) : s;
    }

    /** Bloc orienté, selon la propriété qu'il porte — HORIZONTAL_FACING ou
     *  FACING : setValue lance sur une propriété absente. */
    public static BlockState facing(Block b, Direction d) {
        // HORIZONTAL_FACING is tried first. For such blocks, d must be horizontal, or setValue
        // rejects the value.
        BlockState s = st(b);
        if (s.hasProperty(BlockStateProperties.HORIZONTAL_FACING))
            return s.setValue(BlockStateProperties.HORIZONTAL_FACING, d);
        if (s.hasProperty(BlockStateProperties.FACING))
            return s.setValue(BlockStateProperties.FACING, d);
        return s;
    }

    /** Allumé, si le bloc porte LIT. */
    public static BlockState lit(Block b) {
        BlockState s = st(b);
        return s.hasProperty(BlockStateProperties.LIT)
                ? s.setValue(BlockStateProperties.LIT, true) : s;
    }

    /** Lanterne suspendue. */
    public static BlockState hanging() {
        // LANTERN carries HANGING, so this setValue is valid.
        return st(Blocks.LANTERN).setValue(BlockStateProperties.HANGING, true);
    }

    // ---------- géométrie ----------

    /** Rectangle en coordonnées de monde, bornes incluses. */
    public record Rect(int x0, int z0, int x1, int z1) {
        /**
         * Normalises the corners, so the fields always satisfy x0 ≤ x1 and z0 ≤ z1.
         */
        public static Rect of(int ax, int az, int bx, int bz) {
            return new Rect(Math.min(ax, bx), Math.min(az, bz), Math.max(ax, bx), Math.max(az, bz));
        }
        public boolean contains(int x, int z) { return x >= x0 && x <= x1 && z >= z0 && z <= z1; }
        /**
         * A negative k shrinks the rectangle.
         */
        public Rect grow(int k) { return new Rect(x0 - k, z0 - k, x1 + k, z1 + k); }
        /**
         * Bounds are inclusive, so rectangles that share only an edge row still intersect.
         */
        public boolean intersects(Rect o) { return x0 <= o.x1 && x1 >= o.x0 && z0 <= o.z1 && z1 >= o.z0; }
        /** Distance au rectangle : 0 dedans. */
        public double dist(int x, int z) {
            // Distance to the nearest point of the rectangle. For x 0..4 and z 0..4, the point (7,
            // 8) gives dx = 3 and dz = 4, so 5.
            double dx = Math.max(0, Math.max(x0 - x, x - x1));
            double dz = Math.max(0, Math.max(z0 - z, z - z1));
            return Math.sqrt(dx * dx + dz * dz);
        }
        /**
         * Integer division truncates toward zero, so for x0 = −5 and x1 = −2 the centre is −3.
         */
        public int cx() { return (x0 + x1) / 2; }
        public int cz() { return (z0 + z1) / 2; }
    }

    /** Masse portante posée, à son niveau y0 : un rectangle (radius < 0)
     *  ou un disque de centre (cx, cz), dont rect est l'enveloppe carrée. */
    public record Core(Rect rect, int cx, int cz, double radius, int y0) {
        /**
         * A radius of −1 selects the rectangle branch of dist.
         */
        public static Core rect(Rect r, int y0) { return new Core(r, 0, 0, -1, y0); }
        public static Core disc(int cx, int cz, double r, int y0) {
            // The envelope's half-side is ceil(r): r = 2.5 gives a 7×7 square, cx − 3 to cx + 3.
            int k = (int) Math.ceil(r);
            return new Core(new Rect(cx - k, cz - k, cx + k, cz + k), cx, cz, r, y0);
        }
        public double dist(int x, int z) {
            if (radius < 0) return rect.dist(x, z);
            // Distance from the disc's edge, 0 inside. With r = 2.5, a point 4 from the centre is
            // at 1.5.
            return Math.max(0, Math.hypot(x - cx, z - cz) - radius);
        }
    }

    /** Frame : le repère d'UN corps. Coordonnées locales — x le long de la
     *  façade, z en profondeur, y depuis y0 — ramenées au monde par quarts
     *  de tour selon facing. */
    public static final class Frame {
        /**
         * ox and oz are the world position of local (0, 0). w is measured along local x and d
         * along local z.
         */
        public final int ox, oz, y0, w, d;
        public final Rotation rot;
        public final Direction facing;
        Frame(int ox, int oz, int y0, int w, int d, Direction facing) {
            this.ox = ox; this.oz = oz; this.y0 = y0; this.w = w; this.d = d;
            this.facing = facing;
            // NORTH, and any other value, keeps local axes equal to world axes.
            this.rot = switch (facing) {
                case EAST -> Rotation.CLOCKWISE_90;
                case SOUTH -> Rotation.CLOCKWISE_180;
                case WEST -> Rotation.COUNTERCLOCKWISE_90;
                default -> Rotation.NONE;
            };
        }

        /** Un repère dont le centre local tombe en (cx, cz). */
        public static Frame centered(int cx, int cz, int y0, int w, int d, Direction facing) {
            // Places a frame at the origin to learn where the local centre falls, then shifts it.
            // With w = 5, d = 3 facing EAST, the centre (2, 1) lands at x = −1, z = 2, so the
            // origin becomes (cx + 1, cz − 2). Then x(2, 1) = cx and z(2, 1) = cz.
            Frame f = new Frame(0, 0, y0, w, d, facing);   // à l'origine : mesure le décalage du centre
            int lx = (w - 1) / 2, lz = (d - 1) / 2;        // le centre, en coordonnées locales
            return new Frame(cx - f.x(lx, lz), cz - f.z(lx, lz), y0, w, d, facing);
        }

        /**
         * Same footprint and facing at another height.
         */
        public Frame atY(int y) { return new Frame(ox, oz, y, w, d, facing); }

        /** Une sous-boîte du repère, de même orientation et même y0. */
        public Frame sub(int lx, int lz, int w, int d) {
            // The new origin is the world position of local (lx, lz), and the sizes are replaced.
            // Local offsets inside the sub-frame add to the parent's.
            return new Frame(x(lx, lz), z(lx, lz), y0, w, d, facing);
        }

        /** Local → monde, par multiples de 90°. */
        public int x(int lx, int lz) {
            // For EAST (CLOCKWISE_90), local x runs along world +z and local z along world −x.
            // With ox = 10, local (2, 3) gives x = 7 and z = oz + 2.
            return switch (rot) {
                case CLOCKWISE_90 -> ox - lz;
                case CLOCKWISE_180 -> ox - lx;
                case COUNTERCLOCKWISE_90 -> ox + lz;
                default -> ox + lx;
            };
        }
        /**
         * The z partner of x(); each case swaps or negates axes to match the same rotation.
         */
        public int z(int lx, int lz) {
            return switch (rot) {
                case CLOCKWISE_90 -> oz + lx;
                case CLOCKWISE_180 -> oz - lz;
                case COUNTERCLOCKWISE_90 -> oz - lx;
                default -> oz + lz;
            };
        }
        /**
         * World position of a local cell, with y offset from y0.
         */
        public BlockPos pos(int lx, int ly, int lz) { return new BlockPos(x(lx, lz), y0 + ly, z(lx, lz)); }

        /** Une direction locale ramenée au monde (seules les horizontales tournent). */
        public Direction dir(Direction local) {
            // Uses the same Rotation as the block states, so a banner or stair facing local NORTH
            // ends up facing the body's world front.
            return local.getAxis().isHorizontal() ? rot.rotate(local) : local;
        }

        /** Emprise du corps au sol, en coordonnées de monde. */
        public Rect rect() {
            // Rect.of normalises the two transformed corners, so the footprint is valid whatever
            // the rotation.
            return Rect.of(x(0, 0), z(0, 0), x(w - 1, d - 1), z(w - 1, d - 1));
        }
    }

    /** Écrire en locales : la position ramenée au monde, l'état tourné
     *  du quart de tour du repère. */
    public void set(Frame f, int lx, int ly, int lz, BlockState s) {
        set(f.x(lx, lz), f.y0 + ly, f.z(lx, lz), s.rotate(f.rot));
    }

    /**
     * The returned state is in world orientation; it is not turned back into local orientation.
     */
    public BlockState get(Frame f, int lx, int ly, int lz) {
        return get(f.x(lx, lz), f.y0 + ly, f.z(lx, lz));
    }

    /**
     * Each cell goes through set(Frame, …), so the state is rotated per cell; corners may come in
     * any order.
     */
    public void fill(Frame f, int lx0, int ly0, int lz0, int lx1, int ly1, int lz1, BlockState s) {
        for (int lx = Math.min(lx0, lx1); lx <= Math.max(lx0, lx1); lx++)
            for (int ly = Math.min(ly0, ly1); ly <= Math.max(ly0, ly1); ly++)
                for (int lz = Math.min(lz0, lz1); lz <= Math.max(lz0, lz1); lz++)
                    set(f, lx, ly, lz, s);
    }

    // ---------- le relief n'est pas connu : il est tenu ----------

    /** Poser un corps sur l'emprise de son repère. */
    public void seat(Frame f, int clearH) {
        // Seats the frame's full world footprint at its y0.
        seat(f.rect(), f.y0, clearH);
    }

    /** Poser un corps : sous l'emprise, fondations en pierre brute jusque
     *  sous le sol réel ; au-dessus, ce qui n'a pas été écrit est vidé sur
     *  clearH blocs. Le corps est retenu comme masse portante. */
    public void seat(Rect r, int y0, int clearH) {
        // With g = 64 and y0 = 66, rough stone fills 62..65 and air is laid from 66 up to 66 +
        // clearH. With g = 70, it fills 64..65 and air runs up to 70 + clearH, cutting into the
        // hill. Foundations overwrite anything, but the clearing skips written cells, so body
        // blocks written before seat survive.
        for (int x = r.x0; x <= r.x1; x++) for (int z = r.z0; z <= r.z1; z++) {
            int g = ground(x, z);
            int yb = Math.min(g - 2, y0 - 2);    // toujours sous le sol réel
            for (int y = yb; y <= y0 - 1; y++) set(x, y, z, rough());
            int top = Math.max(g, y0);
            for (int y = y0; y <= top + clearH; y++)
                if (!written(x, y, z)) set(x, y, z, st(Blocks.AIR));
        }
        cores.add(Core.rect(r, y0));
    }

    /** Ce rectangle s'approche-t-il à moins de pad d'un corps déjà posé ? */
    public boolean overlaps(Rect r, int pad) {
        // Uses each core's rectangle envelope, so a disc is tested as its bounding square.
        for (Core c : cores) if (c.rect().grow(pad).intersects(r)) return true;
        return false;
    }

    /** Raccorde le relief autour des corps posés à leur niveau. */
    public void blend(int reach) { blend(reach, false); }

    /** Raccorde le relief autour des corps posés : chaque colonne prend
     *  pour référence le corps le plus proche, est remblayée en pente
     *  douce jusqu'à son niveau, ou coupée si elle le dépasse de près.
     *  rocky : remblai en pierre brute et pente plus raide. */
    public void blend(int reach, boolean rocky) {
        // With no cores, there is nothing to take a level from.
        if (cores.isEmpty()) return;
        // The search reaches at least 18 columns beyond the cores, even when reach is smaller.
        final int far = Math.max(reach, 18);
        final double slope = rocky ? 1.05 : 0.75;
        int x0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        // The union of all core envelopes, grown by far below, bounds the columns visited.
        for (Core c : cores) {
            x0 = Math.min(x0, c.rect().x0); z0 = Math.min(z0, c.rect().z0);
            x1 = Math.max(x1, c.rect().x1); z1 = Math.max(z1, c.rect().z1);
        }
        for (int x = x0 - far; x <= x1 + far; x++) for (int z = z0 - far; z <= z1 + far; z++) {
            // le corps le plus proche de la colonne, et sa distance
            Core best = null; double bd = Double.MAX_VALUE;
            // The nearest core wins; on a tie, the core added first is kept.
            for (Core c : cores) { double d = c.dist(x, z); if (d < bd) { bd = d; best = c; } }
            // Skips columns inside a core (distance 0), which seat already handled, and columns
            // beyond far.
            if (best == null || bd <= 0 || bd > far) continue;
            if (wet(x, z)) continue;                         // l'eau n'est pas touchée
            // g1 is the column's surface block; its world state is read below as the skin.
            int g1 = ground(x, z) - 1;
            // A buffered non-air block just above the surface means something was built there, so
            // the column is left as is.
            if (written(x, g1 + 1, z) && !get(x, g1 + 1, z).isAir()) continue; // déjà construit ici
            // sommet du remblai : descend avec la distance, bruité
            int fillTop = Math.min(best.y0() - 1,
                    (int) Math.floor(best.y0() - 0.7 - (bd - 1.0) * slope + noise(x, z) * 0.9));
            // sommet de la coupe : monte avec la distance, bruité
            int cutTop = Math.max(best.y0() - 1,
                    (int) Math.floor(best.y0() - 1 + (bd - 0.5) * 1.1 + noise(x, z) * 0.9));
            // la matière du remblai reprend la surface existante de la colonne
            BlockState below = lv.getBlockState(new BlockPos(x, g1, z));
            // A sand skin keeps the fill sandy; grass, mycelium, podzol, moss or sand are reused
            // as the cap.
            boolean sandy = below.is(BlockTags.SAND);
            boolean skin = below.is(Blocks.GRASS_BLOCK) || below.is(Blocks.MYCELIUM)
                    || below.is(Blocks.PODZOL) || below.is(Blocks.MOSS_BLOCK) || sandy;
            // Without a recognised skin, the fill is capped with grass over dirt.
            BlockState cap = skin ? below : st(Blocks.GRASS_BLOCK);
            BlockState body = sandy ? below : st(Blocks.DIRT);
            // un remblai de sable de plus de deux blocs devient herbe sur terre
            if (sandy && fillTop - g1 > 2) { cap = st(Blocks.GRASS_BLOCK); body = st(Blocks.DIRT); sandy = false; }
            // Example with y0 = 70, noise 0, not rocky: at distance 1, floor(69.3) = 69, flush
            // with the body's floor. At distance 4, floor(70 − 0.7 − 2.25) = 67. The rocky slope
            // of 1.05 gives 66 at distance 4.
            if (g1 < fillTop) {
                // on ne remblaie que si toute la hauteur est libre et sans tronc
                boolean ok = true;
                // free reads the buffer, but the log test reads the world, so any existing trunk
                // in the height blocks the fill.
                for (int y = g1 + 1; y <= fillTop && ok; y++)
                    if (!free(x, y, z) || lv.getBlockState(new BlockPos(x, y, z)).is(BlockTags.LOGS)) ok = false;
                if (ok) {
                    // l'ancienne surface, recouverte, devient terre (ou pierre brute)
                    if (skin && !sandy) set(x, g1, z, rocky ? rough() : st(Blocks.DIRT));
                    // Rocky fills top out with the cap 60% of the time, else moss or rough stone.
                    // Only the block just under the top may turn to dirt, with a 1-in-3 chance.
                    for (int y = g1 + 1; y <= fillTop; y++)
                        set(x, y, z, rocky
                                ? (y == fillTop ? (rng.nextInt(10) < 6 ? cap : (rng.nextBoolean() ? st(Blocks.MOSS_BLOCK) : rough()))
                                                : ((fillTop - y) <= 1 && rng.nextInt(3) == 0 ? st(Blocks.DIRT) : rough()))
                                : (y == fillTop ? cap : body));
                    // un peu d'herbe et de fleurs sur le remblai herbeux
                    if (!sandy && free(x, fillTop + 1, z)
                            && get(x, fillTop, z).is(Blocks.GRASS_BLOCK) && rng.nextInt(4) == 0)
                        set(x, fillTop + 1, z, rng.nextInt(6) == 0 ? flower()
                                : st(Blocks.SHORT_GRASS));
                }
            } else if (g1 > cutTop && bd <= 6) {
                // on ne coupe pas sous un tronc
                boolean tree = false;
                // Scans the world from the new top to one above the old surface; any log cancels
                // the cut so trees are not left floating.
                for (int y = cutTop + 1; y <= g1 + 1 && !tree; y++)
                    if (lv.getBlockState(new BlockPos(x, y, z)).is(BlockTags.LOGS)) tree = true;
                if (!tree) {
                    // Clears one block above the old surface as well, removing plants standing on
                    // it; written cells are kept.
                    for (int y = cutTop + 1; y <= g1 + 2; y++) if (!written(x, y, z)) set(x, y, z, st(Blocks.AIR));
                    // la nouvelle surface, si terre ou roche, devient herbe
                    BlockState top = lv.getBlockState(new BlockPos(x, cutTop, z));
                    if (top.is(BlockTags.DIRT) || top.is(BlockTags.BASE_STONE_OVERWORLD))
                        set(x, cutTop, z, st(Blocks.GRASS_BLOCK));
                }
            }
        }
    }

    /** Abat les arbres qui touchent l'emprise des corps, élargie de pad. */
    public void clearTrees(int pad) {
        // Each core grown by pad gives a box from y0 − 14 to y0 + 34. get and guarded are passed
        // so TreeFell sees buffered blocks and respects protected cells.
        List<BoundingBox> zones = new ArrayList<>();
        for (Core c : cores) {
            Rect r = c.rect().grow(pad);
            zones.add(new BoundingBox(r.x0(), c.y0() - 14, r.z0(), r.x1(), c.y0() + 34, r.z1()));
        }
        fell(TreeFell.touching(this::get, this::guarded, zones));
    }

    /** Ce qui est écrit ou dans une boîte protégée n'est jamais abattu. */
    public boolean guarded(int x, int y, int z) {
        // Anything already written, air included, counts as guarded.
        if (written(x, y, z)) return true;
        for (BoundingBox b : protect) if (b.isInside(x, y, z)) return true;
        return false;
    }

    /** Abattre : AIR dans le tampon, sauf là où l'on a déjà écrit. */
    private void fell(Set<Long> gone) {
        // Unpacks each BlockPos long. Written cells are skipped so felling never erases a body.
        for (long k : gone) {
            int x = BlockPos.getX(k), y = BlockPos.getY(k), z = BlockPos.getZ(k);
            if (!written(x, y, z)) set(x, y, z, st(Blocks.AIR));
        }
    }

    /** Une seule fois : abat les arbres qui touchent les passages pavés et
     *  les corps, puis les restes isolés autour de l'étendue écrite. */
    public void finishTrees() {
        // Does nothing on an empty buffer; the flag is set before work so a second call returns at
        // once.
        if (treesDone || buf.isEmpty()) return;
        treesDone = true;
        List<BoundingBox> zones = new ArrayList<>();
        // Each paved cell adds a thin column from 1 to 4 above it, so trunks and leaves hanging
        // over paths are cut.
        for (long[] p : paved) zones.add(new BoundingBox((int) p[0], (int) p[1] + 1, (int) p[2],
                (int) p[0], (int) p[1] + 4, (int) p[2]));
        // Cores grown by 1, from y0 − 2 to y0 + 30, catch trees that lean into or stand against a
        // body.
        for (Core c : cores) {
            Rect r = c.rect().grow(1);
            zones.add(new BoundingBox(r.x0(), c.y0() - 2, r.z0(), r.x1(), c.y0() + 30, r.z1()));
        }
        // The written extent grown by 8 sideways, 4 below and 12 above is searched for remnants.
        BoundingBox all = new BoundingBox(minX - 8, minY - 4, minZ - 8,
                maxX + 8, maxY + 12, maxZ + 8);
        // The touching pass runs first and writes its air, so strays, which reads through get,
        // sees the trees already gone.
        Set<Long> gone = TreeFell.touching(this::get, this::guarded, zones);
        fell(gone);
        fell(TreeFell.strays(this::get, this::guarded, all));
    }

    // ---------- bruit & géométrie ----------

    /** Valeur de bruit lissée en [-1,1], dépendant du seed. */
    public double noise(int x, int z) {
        // Dividing by 6 makes the noise vary over about six blocks.
        return noiseAt(x / 6.0, z / 6.0);
    }

    /**
     * Value noise: lattice corners get hash values, and the fractions are eased by 3t² − 2t³
     * before bilinear blending. A fraction of 0.5 stays 0.5; 0.25 becomes 0.15625. The result is a
     * weighted mean of values in [−1, 1], so it stays in that range.
     */
    public double noiseAt(double fx, double fz) {
        int ix = (int) Math.floor(fx), iz = (int) Math.floor(fz);
        double tx = fx - ix, tz = fz - iz;
        tx = tx * tx * (3 - 2 * tx);
        tz = tz * tz * (3 - 2 * tz);
        double h00 = hash(ix, iz), h10 = hash(ix + 1, iz);
        double h01 = hash(ix, iz + 1), h11 = hash(ix + 1, iz + 1);
        return (h00 + (h10 - h00) * tx) * (1 - tz) + (h01 + (h11 - h01) * tx) * tz;
    }

    /**
     * Mixes seed, x and z by multiplication, xor and shifts. The low 24 bits map linearly to [−1,
     * 1], with 0 giving −1 and 0xFFFFFF giving 1. No rng draw, so one (x, z) always yields one
     * value per seed.
     */
    public double hash(int x, int z) {
        long h = seed ^ (x * 0x9E3779B97F4A7C15L) ^ (z * 0xC2B2AE3D27D4EB4FL);
        h = (h ^ (h >>> 31)) * 0x94D049BB133111EBL;
        h ^= h >>> 29;
        return ((h & 0xFFFFFFL) / (double) 0xFFFFFF) * 2 - 1;
    }

    /** Un sentier de largeur w le long du segment, suivant le relief. */
    public void path(int ax, int az, int bx, int bz, int w) {
        // n is the Chebyshev length, and n + 1 rounded points are sampled. From (0, 0) to (4, 2),
        // z steps 0, 0.5, 1, 1.5, 2, which rounds to 0, 1, 1, 2, 2.
        int n = Math.max(Math.abs(bx - ax), Math.abs(bz - az));
        for (int i = 0; i <= n; i++) {
            double t = n == 0 ? 0 : i / (double) n;
            int x = (int) Math.round(ax + (bx - ax) * t);
            int z = (int) Math.round(az + (bz - az) * t);
            // Offsets span −(w−1)/2 to w/2, exactly w cells: w = 4 gives −1..2. Overlapping
            // squares pave cells again, redrawing the material and appending more paved entries.
            for (int ox = -(w - 1) / 2; ox <= w / 2; ox++)
                for (int oz = -(w - 1) / 2; oz <= w / 2; oz++)
                    // bords irréguliers pour les sentiers larges
                    if (w < 3 || Math.abs(ox) + Math.abs(oz) <= w - 1 || !rng.nextBoolean())
                        pave(x + ox, z + oz, false);
        }
    }

    /** Pose UNE case de passage au sol, sur terre, sable, roche ou gravier. */
    public void pave(int x, int z, boolean paving) {
        // Wet columns are never paved, and the cell sits on the first solid block found through
        // the buffer.
        if (wet(x, z)) return;
        int y = topSolid(x, z);
        BlockState s = get(x, y, z);
        // Only natural or rubble surfaces are replaced, so built floors and wood stay untouched.
        if (s.is(BlockTags.DIRT) || s.is(BlockTags.SAND) || s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(Blocks.GRAVEL)
                || s.is(Blocks.COBBLESTONE) || s.is(Blocks.MOSSY_COBBLESTONE) || s.is(Blocks.TUFF)) {
            set(x, y, z, paving ? paving() : path());
            paved.add(new long[]{x, y, z});
            // Removes a plant or similar replaceable block above the new cell; leaves and fluid
            // are kept because they are not free.
            if (!get(x, y + 1, z).isAir() && free(x, y + 1, z)) set(x, y + 1, z, st(Blocks.AIR));
        }
    }

    /** Un sol naturel ou pavé, au plus 3 blocs au-dessus du relief. */
    public boolean onGround(int x, int y, int z) {
        // Anything more than 3 above the column's ground is rejected, so roofs and upper floors
        // never count as ground.
        if (y > ground(x, z) + 3) return false;   // jamais d'étage
        BlockState s = get(x, y, z);
        return s.is(Blocks.GRASS_BLOCK) || s.is(Blocks.DIRT) || s.is(Blocks.COARSE_DIRT)
                || s.is(Blocks.DIRT_PATH) || s.is(Blocks.GRAVEL) || s.is(Blocks.PACKED_MUD)
                || s.is(Blocks.PODZOL) || s.is(Blocks.SAND) || s.is(Blocks.MOSS_BLOCK)
                || s.is(Blocks.MUD) || s.is(Blocks.ROOTED_DIRT) || s.is(Blocks.COBBLESTONE)
                || s.is(Blocks.MOSSY_COBBLESTONE) || s.is(Blocks.STONE_BRICKS)
                || s.is(Blocks.MOSSY_STONE_BRICKS) || s.is(Blocks.CRACKED_STONE_BRICKS)
                || s.is(Blocks.ANDESITE) || s.is(Blocks.STONE);
    }

    /** Lanterne sur poteau de deux clôtures, si le sol et la place le permettent. */
    public void lanternPost(int x, int z) {
        // Needs natural or paved ground below and three free cells for two posts and the lantern.
        int y = topSolid(x, z) + 1;
        if (onGround(x, y - 1, z) && free(x, y, z) && free(x, y + 1, z) && free(x, y + 2, z)) {
            set(x, y, z, st(Blocks.SPRUCE_FENCE));
            set(x, y + 1, z, st(Blocks.SPRUCE_FENCE));
            set(x, y + 2, z, st(Blocks.LANTERN));
        }
    }

    /** Une bannière murale rouge ; ses motifs sont posés après le commit. */
    public void banner(int x, int y, int z, Direction facing) {
        set(x, y, z, st(Blocks.RED_WALL_BANNER)
                .setValue(BlockStateProperties.HORIZONTAL_FACING, facing));
        // The wall banner's block entity exists only after the commit, so the patterns are applied
        // in a callback. If something else stands there by then, nothing happens.
        BlockPos p = new BlockPos(x, y, z);
        after.add(lv -> {
            if (lv.getBlockEntity(p) instanceof BannerBlockEntity be) {
                // motifs chargés via loadCustomOnly
                CompoundTag t = new CompoundTag();
                ListTag l = new ListTag();
                for (String[] pc : new String[][]{
                        {"minecraft:skull", "yellow"}, {"minecraft:curly_border", "yellow"}}) {
                    CompoundTag e = new CompoundTag();
                    e.putString("pattern", pc[0]);
                    e.putString("color", pc[1]);
                    l.add(e);
                }
                // loadCustomOnly reads the patterns list from the tag. sendBlockUpdated pushes the
                // new look to clients, since the commit flags do not trigger it.
                t.put("patterns", l);
                be.loadCustomOnly(t, lv.registryAccess());
                be.setChanged();
                BlockState bs = lv.getBlockState(p);
                lv.sendBlockUpdated(p, bs, bs, 3);
            }
        });
    }

    /**
     * The local facing is turned by f.dir, so the banner faces the same way relative to the body
     * for every frame facing.
     */
    public void banner(Frame f, int lx, int ly, int lz, Direction localFacing) {
        banner(f.x(lx, lz), f.y0 + ly, f.z(lx, lz), f.dir(localFacing));
    }

    /** Un fanion : mât de clôtures, laine rouge du côté side. */
    public void flag(int x, int y, int z, Direction side) {
        // The mast runs y to y + 3; the wool is a 2×2 sheet at distances 1 and 2 along side, at
        // heights y + 2 and y + 3.
        for (int i = 0; i < 4; i++) set(x, y + i, z, st(Blocks.SPRUCE_FENCE));
        // le drapeau pend sous le haut du mât
        for (int k = 1; k <= 2; k++)
            for (int j = 2; j <= 3; j++)
                set(x + side.getStepX() * k, y + j, z + side.getStepZ() * k, st(Blocks.RED_WOOL));
    }

    // ---------- espèces ----------

    /** Chêne : tronc droit, couronne sphérique aux bords irréguliers. */
    public void oak(int x, int z, Block logB, Block leafB) {
        // The trunk is 4–6 logs. The crown centre cy is the top log, with radius 2 or 3.
        int y = topSolid(x, z) + 1;
        int h = 4 + rng.nextInt(3);
        for (int i = 0; i < h; i++) set(x, y + i, z, log(logB, Direction.Axis.Y));
        int cy = y + h - 1;
        int r = 2 + rng.nextInt(2);
        for (int dx = -r; dx <= r; dx++)
            for (int dy = -1; dy <= r; dy++)
                for (int dz = -r; dz <= r; dz++) {
                    // Vertical offsets weigh 1.6, so the crown is squashed. The cut-off r + 0.4 +
                    // hash × 0.5 ranges over r − 0.1 to r + 0.9, which makes the edge ragged.
                    double d = Math.sqrt(dx * dx + dy * dy * 1.6 + dz * dz);
                    if (d > r + 0.4 + hash(x + dx * 7, z + dz * 7 + dy * 31) * 0.5) continue;
                    // Keeps the trunk column at and below the centre free of leaves.
                    if (dx == 0 && dz == 0 && dy <= 0) continue;
                    if (free(x + dx, cy + dy, z + dz)) set(x + dx, cy + dy, z + dz, leaves(leafB));
                }
        set(x, cy + 1, z, leaves(leafB));
    }

    /** Grand arbre : tronc 2×2, branches rayonnantes, couronne en nuages.
     *  weeping = saule pleureur : brins de feuillage pendants. */
    public void bigTree(int x, int z, Block logB, Block leafB, boolean weeping) {
        // A 2×2 trunk of 5–7 logs; each of four buttresses appears with a 3-in-4 chance.
        int y = topSolid(x, z) + 1;
        int h = 5 + rng.nextInt(3);
        for (int i = 0; i < h; i++)
            for (int[] o : new int[][]{{0, 0}, {1, 0}, {0, 1}, {1, 1}})
                set(x + o[0], y + i, z + o[1], log(logB, Direction.Axis.Y));
        // contreforts au pied du tronc
        for (int[] o : new int[][]{{-1, 0}, {2, 1}, {0, 2}, {1, -1}})
            if (rng.nextInt(4) > 0) set(x + o[0], y, z + o[1], log(logB, Direction.Axis.Y));
        double tx = x + 0.5, tz = z + 0.5;
        int top = y + h;
        // The crown clusters; the first sits above the trunk top with radius 3.
        List<double[]> blobs = new ArrayList<>();                      // cx,cy,cz,r
        blobs.add(new double[]{tx, top + 1.5, tz, 3.0});               // cime

        // Les branches rayonnent du haut du tronc ; un houppier pend au bout de chacune.
        int nb = 4 + rng.nextInt(3);
        double a0 = rng.nextDouble() * Math.PI * 2;
        for (int i = 0; i < nb; i++) {
            // Branches are evenly spaced from a random start, each jittered by up to ±0.35 rad.
            // Each is 3–5 long, rising 1.5–3.5 from top − 2 or top − 3.
            double a = a0 + i * Math.PI * 2 / nb + (rng.nextDouble() - 0.5) * 0.7;
            double len = 3 + rng.nextInt(3);
            double rise = 1.5 + rng.nextDouble() * 2.0;
            double sy = top - 2 - rng.nextInt(2);
            double ex = tx + Math.cos(a) * len, ez = tz + Math.sin(a) * len, ey = sy + rise;
            // With ceil(len × 1.5) samples, each step moves under one block per axis. For example,
            // len 3 and rise 3.5 give 5 steps of at most 0.7, so the branch has no gaps.
            int n = (int) Math.ceil(len * 1.5);
            for (int k = 0; k <= n; k++) {                             // la branche, du tronc à l'extrémité
                double t = k / (double) n;
                int px = (int) Math.floor(tx + (ex - tx) * t), py = (int) Math.floor(sy + (ey - sy) * t),
                        pz = (int) Math.floor(tz + (ez - tz) * t);
                Direction.Axis ax = Math.abs(ex - tx) > Math.abs(ez - tz) ? Direction.Axis.X : Direction.Axis.Z;
                // Branches may replace leaves; the first 30% stands upright, and the rest lies
                // along the dominant horizontal axis.
                if (free(px, py, pz) || get(px, py, pz).is(BlockTags.LEAVES))
                    set(px, py, pz, log(logB, t < 0.3 ? Direction.Axis.Y : ax));
            }
            blobs.add(new double[]{ex, ey + 0.5, ez, 2.0 + rng.nextDouble() * 1.2});   // houppier au bout de la branche
        }

        for (double[] b : blobs) {
            // Clusters are scanned only 2 above and below their centre, and vertical offsets weigh
            // 2.4, so they form flat layers.
            int r = (int) Math.ceil(b[3]) + 1;
            for (int dx = -r; dx <= r; dx++) for (int dy = -2; dy <= 2; dy++)
                for (int dz = -r; dz <= r; dz++) {
                    int px = (int) Math.floor(b[0]) + dx, py = (int) Math.floor(b[1]) + dy,
                            pz = (int) Math.floor(b[2]) + dz;
                    double ddx = px + 0.5 - b[0], ddy = py + 0.5 - b[1], ddz = pz + 0.5 - b[2];
                    double d = Math.sqrt(ddx * ddx + ddy * ddy * 2.4 + ddz * ddz);

                    double hsh = hash(px * 3 + 11, pz * 3 + py * 29);
                    if (d > b[3] + hsh * 0.7) continue;                    // bords déchiquetés
                    // Within 1.2 of the edge, cells whose hash exceeds 0.45 are dropped, thinning
                    // the shell.
                    if (d > b[3] - 1.2 && hsh > 0.45) continue;
                    if (free(px, py, pz)) set(px, py, pz, leaves(leafB));
                }
            if (weeping) {
                // pendants : un brin sous le bord
                for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                    double d = Math.hypot(dx, dz);
                    // Strands hang from a ring between r − 1 and r + 0.6 around each cluster, two
                    // cells in three, starting two below its centre and 1–4 long.
                    if (d < b[3] - 1.0 || d > b[3] + 0.6 || rng.nextInt(3) == 0) continue;
                    int px = (int) Math.floor(b[0]) + dx, pz = (int) Math.floor(b[2]) + dz;
                    int py = (int) Math.floor(b[1]) - 1;
                    for (int k = 1, len = 1 + rng.nextInt(4); k <= len; k++)
                        if (free(px, py - k, pz)) set(px, py - k, pz, leaves(leafB));
                }
            }
        }
    }

    /** Arbre mort : tronc nu, quelques branches, pas une feuille. */
    public void deadTree(int x, int z) {
        // The trunk is 5 or 6 logs. Each side has a 3-in-4 chance of a fence branch starting from
        // y + 2 up to the top log.
        int y = topSolid(x, z) + 1;
        int h = 5 + rng.nextInt(2);
        for (int i = 0; i < h; i++) set(x, y + i, z, log(Blocks.DARK_OAK_LOG, Direction.Axis.Y));
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (rng.nextInt(4) == 0) continue;
            int by = y + 2 + rng.nextInt(h - 2);
            // The bound is redrawn at each test, so a branch is 2 or 3 fences, evenly likely. Each
            // fence rises by k / 2: k = 1 stays level, and 2 and 3 step up one.
            for (int k = 1; k <= 2 + rng.nextInt(2); k++)
                set(x + d.getStepX() * k, by + k / 2, z + d.getStepZ() * k, st(Blocks.DARK_OAK_FENCE));
        }
    }

    // ---------- commit ----------

    /** Abat les arbres, puis capture le terrain autour de l'étendue écrite. */
    public CompoundTag capture() {
        // Felling runs first, so the air it writes lies inside the extent captured, grown by 1.
        finishTrees();
        return DungeonTerrain.capture(lv, List.of(bounds().inflatedBy(1)));
    }

    /** Commit en étapes : les blocs du tampon par tranches, puis les formes
     *  de connexion (clôtures, murs, escaliers), puis les callbacks after
     *  et done. */
    public void build(String name, Runnable done) {
        // entrySet keeps first-write order, and the snapshot fixes what is committed; later buffer
        // writes are not included.
        finishTrees();
        List<Map.Entry<Long, BlockState>> all = new ArrayList<>(buf.entrySet());
        // The region is the written extent grown by 2, so the neighbours the shape step reads are
        // included.
        StagedWork.Job job = StagedWork.job(name).preload(lv, bounds().inflatedBy(2));
        int step = 4000;
        // Slices of 4000 entries spread the work over steps. For 9500 blocks: 0–4000, 4000–8000,
        // 8000–9500, with a and b fixed per slice.
        for (int i = 0; i < all.size(); i += step) {
            int a = i, b = Math.min(all.size(), i + step);
            job.step(() -> {
                BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
                // 2 | 16 : envoyé aux clients, sans mise à jour des formes voisines
                for (int k = a; k < b; k++) {
                    Map.Entry<Long, BlockState> e = all.get(k);
                    m.set(e.getKey());
                    lv.setBlock(m, e.getValue(), 2 | 16);
                }
            });
        }
        // les formes de connexion, recalculées une fois tout posé
        job.step(() -> {
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            for (Map.Entry<Long, BlockState> e : all) {
                Block bl = e.getValue().getBlock();
                if (!(bl instanceof CrossCollisionBlock) && !(bl instanceof WallBlock)
                        && !(bl instanceof StairBlock)) continue;
                m.set(e.getKey());
                BlockState now = lv.getBlockState(m);
                // Starts from the current level state at that cell, not the buffered one. It is
                // written back only when its shape changes.
                BlockState ns = Block.updateFromNeighbourShapes(now, lv, m);
                if (ns != now) lv.setBlock(m, ns, 2 | 16);
            }
        });
        // Callbacks run in the order added, after all blocks and shapes, so banners and deferred
        // states find their cells in place; done runs last, if given.
        job.step(() -> {
            for (Consumer<ServerLevel> c : after) c.accept(lv);
            if (done != null) done.run();
        });
        job.start();
    }
}

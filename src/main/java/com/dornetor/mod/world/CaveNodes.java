/*
 * Scatters ore nodes on cave walls in two stages. plan runs per chunk. It probes random air blocks
 * for a neighbouring rock block and a free block in front, picks an ore weighted by height through
 * Kind.at and pick, and appends a Pending entry to the shared QUEUE. onServerTick later drains
 * that queue, at most 40 entries per tick, and spawns an IronOreNodeEntity flush against the rock
 * once the target chunk is loaded. QUEUE is the only shared state, and every access goes through
 * its monitor so concurrent calls of plan and the tick handler do not corrupt the deque.
 */
package com.dornetor.mod.world;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.entity.IronOreNodeEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Setzt Erz-Nodes in bestehende Höhlen. {@link #plan} sucht je Chunk Luftblöcke
 * mit angrenzendem Fels und legt die Nodes in eine Warteschlange;
 * {@link #onServerTick} spawnt sie später, sobald der Chunk geladen ist.
 *
 * <p>Welches Erz es wird, hängt von der Höhe (Höhenkurve je Erzart, siehe
 * {@link Kind}) und von der Dimension ab.
 */
public final class CaveNodes {
    private CaveNodes() {}

    /** Fels, in den ein Erz gesetzt werden darf. */
    private static final Set<Block> ROCKS = Set.of(Blocks.STONE, Blocks.DEEPSLATE, Blocks.GRANITE,
            Blocks.DIORITE, Blocks.ANDESITE, Blocks.TUFF, Blocks.CALCITE, Blocks.SMOOTH_BASALT,
            Blocks.DRIPSTONE_BLOCK, Blocks.NETHERRACK, Blocks.END_STONE, Blocks.BLACKSTONE, Blocks.BASALT);

    /** Ein Erz mit seiner Höhenkurve (y min → peak → max) und seinem Gewicht. */
    private record Kind(IronOreNodeEntity.OreType stone, IronOreNodeEntity.OreType deep,
                        int min, int peak, int max, float weight) {
        /**
         * Returns weight times a triangle: a linear rise from min to peak, a linear fall from peak
         * to max, and zero outside. The +1 keeps a small share at both ends. Example for IRON
         * (-24, 16, 56, 3.0): y=16 gives 41/41, so 3.0; y=-24 gives 1/41, about 0.07; y=36 gives
         * 21/41, about 1.54.
         */
        float at(int y) {
            if (y < min || y > max) return 0f;
            float frac = y <= peak ? (float) (y - min + 1) / (peak - min + 1)
                    : (float) (max - y + 1) / (max - peak + 1);
            return weight * Math.max(0f, Math.min(1f, frac));
        }
    }

    // Höhenbänder und Gewichte der Vanilla-Erze.
    private static final List<Kind> VANILLA = List.of(
            new Kind(IronOreNodeEntity.OreType.COAL,     IronOreNodeEntity.OreType.DEEPSLATE_COAL,     0,   96,  192, 3.0f),
            new Kind(IronOreNodeEntity.OreType.COPPER,   IronOreNodeEntity.OreType.DEEPSLATE_COPPER,  -16,   48,  112, 2.0f),
            new Kind(IronOreNodeEntity.OreType.IRON,     IronOreNodeEntity.OreType.DEEPSLATE_IRON,   -24,   16,   56, 3.0f),
            new Kind(IronOreNodeEntity.OreType.GOLD,     IronOreNodeEntity.OreType.DEEPSLATE_GOLD,   -64,  -16,   32, 1.2f),
            new Kind(IronOreNodeEntity.OreType.REDSTONE, IronOreNodeEntity.OreType.DEEPSLATE_REDSTONE,-64,  -58,  16, 1.6f),
            new Kind(IronOreNodeEntity.OreType.LAPIS,    IronOreNodeEntity.OreType.DEEPSLATE_LAPIS,  -64,    0,   64, 1.0f),
            new Kind(IronOreNodeEntity.OreType.DIAMOND,  IronOreNodeEntity.OreType.DEEPSLATE_DIAMOND,-64,  -58,   16, 0.7f),
            new Kind(IronOreNodeEntity.OreType.EMERALD,  IronOreNodeEntity.OreType.DEEPSLATE_EMERALD,-16,  100,  220, 0.25f));
    /** Zusatzerze der Tier-Dimensionen 1 bis 3. */
    private static final Kind TIN    = new Kind(IronOreNodeEntity.OreType.TIN,    IronOreNodeEntity.OreType.DEEPSLATE_TIN,    -24,  44, 112, 2.0f);
    private static final Kind SILVER = new Kind(IronOreNodeEntity.OreType.SILVER, IronOreNodeEntity.OreType.DEEPSLATE_SILVER, -64, -16,  40, 2.0f);
    private static final Kind COBALT = new Kind(IronOreNodeEntity.OreType.COBALT, IronOreNodeEntity.OreType.DEEPSLATE_COBALT, -64, -52,  20, 1.6f);
    /** Einziges Erz in TIER4, ohne Deepslate-Variante. */
    private static final Kind INFERNITE = new Kind(IronOreNodeEntity.OreType.INFERNITE, null, 8, 60, 120, 1.0f);
    /** Einziges Erz in TIER5, ohne Deepslate-Variante. */
    private static final Kind ETHERITE = new Kind(IronOreNodeEntity.OreType.ETHERITE, null, 0, 40, 120, 1.0f);
    /** Erz-Versuche pro Chunk. */
    private static final int ATTEMPTS = 3;

    /** Ein geplanter Node (Erz-Entity noch nicht gespawnt). */
    private record Pending(ResourceKey<Level> dim, BlockPos pos, Direction face,
                           IronOreNodeEntity.OreType type, IronOreNodeEntity.Size size, float yaw) {}
    /** Warteschlange der geplanten Nodes. */
    private static final ArrayDeque<Pending> QUEUE = new ArrayDeque<>();

    /** Welche Erze es in welcher Dimension gibt: TIER4/TIER5 nur ihr eigenes Erz,
     *  sonst die Vanilla-Erze plus ggf. Zinn/Silber/Kobalt. */
    private static List<Kind> kindsFor(ResourceKey<Level> dim) {
        // TIER4 and TIER5 have a single ore, so pick returns it whenever its curve is above zero
        // at that height.
        if (dim.equals(WorldTravel.TIER4)) return List.of(INFERNITE);
        if (dim.equals(WorldTravel.TIER5)) return List.of(ETHERITE);
        // A mutable copy is needed because VANILLA is immutable and one tier ore may be appended;
        // any other dimension gets the vanilla list alone.
        java.util.List<Kind> kinds = new java.util.ArrayList<>(VANILLA);
        if (dim.equals(WorldTravel.TIER1)) kinds.add(TIN);
        else if (dim.equals(WorldTravel.TIER2)) kinds.add(SILVER);
        else if (dim.equals(WorldTravel.TIER3)) kinds.add(COBALT);
        return kinds;
    }

    /**
     * Planen: sucht je Versuch einen Luftblock mit angrenzendem Fels und freier
     * Luft davor, wählt ein zur Höhe passendes Erz (siehe {@link Kind}) und
     * reiht den Node ein. Das Spawnen passiert erst in {@link #onServerTick}.
     */
    static void plan(ServerLevel level, ChunkAccess chunk, ResourceKey<Level> dim, RandomSource rnd) {
        List<Kind> kinds = kindsFor(dim);
        ChunkPos cp = chunk.getPos();
        // The y window stays three blocks inside both build limits and never goes above 200.
        int maxY = Math.min(chunk.getMaxBuildHeight() - 3, 200);
        int minY = chunk.getMinBuildHeight() + 3;
        List<BlockPos> placed = new ArrayList<>();
        // Up to ATTEMPTS nodes, each with up to 80 random tries; an attempt that runs out of tries
        // queues nothing.
        for (int a = 0; a < ATTEMPTS; a++) {
            for (int t = 0; t < 80; t++) {
                // x and z stay between 1 and 14 inside the chunk, so lookups one block away remain
                // in this chunk.
                int x = cp.getMinBlockX() + 1 + rnd.nextInt(14);
                int z = cp.getMinBlockZ() + 1 + rnd.nextInt(14);
                // Math.max keeps the nextInt bound at least 1 when the window is empty, since a
                // bound of zero or less would throw.
                int y = minY + rnd.nextInt(Math.max(1, maxY - minY));
                // Nahe der Erdoberfläche wächst kein Erz.
                int surface = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x & 15, z & 15);
                if (y >= surface - 4) continue;
                BlockPos air = new BlockPos(x, y, z);
                if (!chunk.getBlockState(air).isAir()) continue;

                Direction face = null;
                BlockState rockState = null;
                // Neighbours are tried in random order, so the first rock found, and thus the side
                // the node sits on, is not biased toward one direction.
                for (Direction d : shuffled(rnd)) {
                    BlockPos n = air.relative(d);
                    if ((n.getX() >> 4) != cp.x || (n.getZ() >> 4) != cp.z) continue;
                    BlockState s = chunk.getBlockState(n);
                    // face points from the rock into the air block, that is, toward the open side
                    // of the rock the node will sit on.
                    if (ROCKS.contains(s.getBlock())) { face = d.getOpposite(); rockState = s; break; }
                }
                if (face == null) continue;
                BlockPos outward = air.relative(face); // Luft vor dem Node, damit er zugänglich ist
                if ((outward.getX() >> 4) != cp.x || (outward.getZ() >> 4) != cp.z
                        || !chunk.getBlockState(outward).isAir()) continue;
                // Mindestabstand zu bereits geplanten Nodes dieses Chunks.
                if (placed.stream().anyMatch(p -> p.distSqr(air) < 25)) continue;

                // A null kind means every curve is zero at this y, so this try is spent and the
                // next one starts.
                Kind kind = pick(kinds, y, rnd); // gewichtet nach Höhe
                if (kind == null) continue;
                // Deepslate-Variante in Tiefenschiefer bzw. in Tuff unter Y 0.
                boolean deep = kind.deep() != null && (rockState.is(Blocks.DEEPSLATE)
                        || (rockState.is(Blocks.TUFF) && y < 0));
                // Size split: r below 0.30 gives SMALL (30 %), below 0.90 MEDIUM (60 %), the rest
                // LARGE (10 %).
                float r = rnd.nextFloat();
                var size = r < 0.30f ? IronOreNodeEntity.Size.SMALL
                        : r < 0.90f ? IronOreNodeEntity.Size.MEDIUM : IronOreNodeEntity.Size.LARGE;
                // On a wall the node is turned toward the rock, the direction opposite to face; on
                // floors and ceilings the yaw is random.
                float yaw = face.getAxis().isHorizontal() ? face.getOpposite().toYRot() : rnd.nextFloat() * 360f;
                synchronized (QUEUE) {
                    QUEUE.add(new Pending(level.dimension(), air, face,
                            deep ? kind.deep() : kind.stone(), size, yaw));
                }
                placed.add(air);
                // Each attempt ends after its first queued node, so one chunk queues at most
                // ATTEMPTS nodes, each at least five blocks (squared distance 25) from the others.
                break;
            }
        }
    }

    private static Direction[] shuffled(RandomSource rnd) {
        Direction[] dirs = Direction.values().clone();
        // Shuffles a copy in place, giving each ordering of the six directions equal chance.
        for (int i = dirs.length - 1; i > 0; i--) { // Fisher–Yates
            int j = rnd.nextInt(i + 1);
            Direction tmp = dirs[i]; dirs[i] = dirs[j]; dirs[j] = tmp;
        }
        return dirs;
    }

    /** Gewichtete Wahl eines Erzes passend zur Höhe; null = dort wächst gar nichts. */
    private static Kind pick(List<Kind> kinds, int y, RandomSource rnd) {
        // Sums the curve values at y, draws r in [0, total) and walks the list subtracting each
        // value until r drops to zero or below. Example with values 3 and 1: r = 3.2 leaves 0.2
        // after the first kind and -0.8 after the second, so the second is returned.
        float total = 0;
        for (Kind k : kinds) total += k.at(y);
        if (total <= 0) return null;
        float r = rnd.nextFloat() * total;
        for (Kind k : kinds) { r -= k.at(y); if (r <= 0) return k; }
        // Reached only if float rounding leaves r slightly above zero after the last subtraction.
        return kinds.get(kinds.size() - 1);
    }

    /** Spawnt geplante Nodes, höchstens 40 pro Tick. Ist der Chunk noch nicht
     *  geladen, wird der Eintrag erneut eingereiht (solange die Queue unter
     *  20000 Einträgen liegt). */
    public static void onServerTick(ServerTickEvent.Post event) {
        // Budget pro Tick.
        int spawned = 0;
        // Requeued entries also count toward the 40; otherwise a queue holding only unloaded
        // chunks would keep this loop spinning within one tick.
        while (spawned < 40) {
            Pending p;
            synchronized (QUEUE) { p = QUEUE.poll(); }
            if (p == null) return;
            ServerLevel level = event.getServer().getLevel(p.dim());
            // Discarded entries do not count against the per-tick budget.
            if (level == null) continue; // Dimension nicht verfügbar → verworfen
            if (!level.hasChunkAt(p.pos())) {
                // Chunk noch nicht geladen: zurückstellen statt verwerfen.
                synchronized (QUEUE) { if (QUEUE.size() < 20000) QUEUE.add(p); }
                spawned++; continue;
            }
            // The air block may have been filled since planning; in that case the entry is
            // discarded.
            if (!level.getBlockState(p.pos()).isAir()) continue; // Platz belegt → verworfen
            var ore = new IronOreNodeEntity(FoxEntities.IRON_ORE_NODE.get(), level);
            ore.setSize(p.size());
            ore.setOreType(p.type());
            ore.setFacing(p.face());
            ore.setRegrowMinutes(0);
            Direction f = p.face();
            // Each axis lands on the block side touching the rock. A positive step along face puts
            // the coordinate at the block's low side (0.0), a negative step at the high side
            // (1.0), and axes the face does not use are centred. Example: face EAST with rock to
            // the west gives x + 0.0, y + 0.5, z + 0.5.
            double ox = p.pos().getX() + (f.getStepX() != 0 ? (f.getStepX() > 0 ? 0.0 : 1.0) : 0.5);
            double oy = p.pos().getY() + (f.getStepY() != 0 ? (f.getStepY() > 0 ? 0.0 : 1.0) : 0.5);
            double oz = p.pos().getZ() + (f.getStepZ() != 0 ? (f.getStepZ() > 0 ? 0.0 : 1.0) : 0.5);
            // A node on a ceiling (face DOWN) would start at y + 1, so its own height is
            // subtracted to keep it hanging inside the air block.
            if (f == Direction.DOWN) oy -= ore.getBbHeight();
            ore.moveTo(ox, oy, oz, p.yaw(), 0);
            // Marked persistence-required and given a fixed tag so these spawned nodes can be told
            // apart by that tag.
            ore.setPersistenceRequired();
            ore.addTag("filon_grotte");
            level.addFreshEntity(ore);
            spawned++;
        }
    }
}

/*
 * Builds one faille instance from start to finish. prepare() turns fixed assembler options into a
 * linear, gated layout, the assembler steps place the blocks, and finish() reads back the marker
 * and door blocks that were placed. From those it populates the dungeon with mobs, a boss, chests,
 * key chests, dart traps and text displays. Mob levels, crowd sizes and loot come from the static
 * party, tier and stars context: prepare() snapshots that context into Prep, and finish() installs
 * it again while population runs. Every seeded choice during population draws from one
 * RandomSource, so the order of the draws decides the outcome.
 */
package com.dornetor.mod.faille;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.FoxItems;
import com.dornetor.mod.dungeon.DungeonAssembler;
import com.dornetor.mod.dungeon.DungeonMap;
import com.dornetor.mod.dungeon.DungeonTheme;
import com.dornetor.mod.entity.CustomMobEntity;
import com.dornetor.mod.entity.CustomMobType;
import com.dornetor.mod.entity.DarkSwarmEntity;
import com.dornetor.mod.entity.EntEntity;
import com.dornetor.mod.entity.ForgeAutomatonEntity;
import com.dornetor.mod.entity.ForgeMasterEntity;
import com.dornetor.mod.entity.GuardianStatueEntity;
import com.dornetor.mod.entity.MobScaling;
import com.dornetor.mod.entity.MossSentinelEntity;
import com.dornetor.mod.entity.RootQueenEntity;
import com.dornetor.mod.entity.SporeToadEntity;
import com.dornetor.mod.entity.ThornlingEntity;
import com.dornetor.mod.entity.VineLurkerEntity;
import com.dornetor.mod.gear.GearLoot;
import com.dornetor.mod.gear.GearScore;
import com.dornetor.mod.loot.Butin;
import com.dornetor.mod.loot.LootChestBlockEntity;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Construction d'une faille : plan linéaire du donjon, puis population
 * (mobs, boss, coffres, clés, pièges, pancartes) au thème de la faille.
 */
public final class FailleBuilder {

    /**
     * Default mob level. It is the initial party, the fallback in topLevel() when the party is
     * empty, and the fallback in scale(Entity) when an entity has no stored level.
     */
    public static final int LEVEL = 6;

    /**
     * The class holds only static helpers and state, so it is never instantiated.
     */
    private FailleBuilder() {
    }

    /** Résultat de la construction : arrivée, boss, portes, clés, carte et points d'intérêt. */
    public record Result(BlockPos arrival, UUID boss, List<BlockPos> gates,
                         BoundingBox bounds,
                         List<BlockPos> keys, int rooms,
                         List<DungeonMap.Room> map, List<DungeonMap.Poi> pois,
                         List<BlockPos> keyDoors) {
    }

    /** Construction complète : préparation, pose de toutes les étapes, finitions. */
    public static Result build(ServerLevel dim, DungeonTheme theme, BlockPos anchor,
                               long seed, int instanceId, int rooms, int keysWanted) {
        // prepare() must come first because it computes the plan the steps place. finish() must
        // come last because it scans the blocks those steps put down.
        Prep p = prepare(dim, theme, anchor, seed, instanceId, rooms, keysWanted);
        // Each step runs synchronously in the returned order, so the whole dungeon exists in the
        // level before finish() looks at it.
        for (Runnable r : DungeonAssembler.buildSteps(dim, p.plan(), p.opt())) r.run();
        return finish(p);
    }

    /** État entre le plan et les finitions (post-build). */
    public record Prep(ServerLevel dim, DungeonTheme theme, BlockPos anchor, long seed,
                       int instanceId, int rooms, int keysWanted,
                       DungeonAssembler.Options opt, DungeonAssembler.Plan plan,
                       List<Integer> party, int tier, int stars) {
    }

    public static Prep prepare(ServerLevel dim, DungeonTheme theme, BlockPos anchor,
                               long seed, int instanceId, int rooms, int keysWanted) {
        // Only rooms and seed vary between failles; every other option is fixed here. minY is set
        // four blocks above the level's lowest build height.
        var opt = new DungeonAssembler.Options();
        opt.rooms = rooms;
        opt.countSalles = false;
        opt.seed = seed;
        opt.lateral = 110;
        opt.depthMax = 260;
        opt.minY = dim.getMinBuildHeight() + 4;
        opt.underLimit = false;
        opt.gated = true;
        opt.linear = true;
        opt.access = false;
        opt.groundY = Integer.MIN_VALUE;   // pas de sol plat
        opt.labels = false;
        // The layout always grows from the anchor heading north. At this point the plan holds
        // rooms with boxes, depths and parents, but no blocks have been placed yet.
        var plan = DungeonAssembler.layout(theme, anchor, Direction.NORTH, opt);
        // party, tier and stars are read from the static fields as they stand now. The team
        // context must therefore be set before prepare(), not before finish().
        return new Prep(dim, theme, anchor, seed, instanceId, rooms, keysWanted,
                opt, plan, party, tier, stars);
    }

    /** Finitions avec le contexte d'équipe capturé dans {@code pr} ;
     *  le contexte précédent est restauré ensuite. */
    public static Result finish(Prep pr) {
        // Saves the current static context and installs the one captured at prepare time. The
        // finally block restores the saved values even if population throws. While it runs,
        // pickLevel(), topLevel(), crowd() and the loot calls see this faille's team.
        List<Integer> party0 = party;
        int tier0 = tier, stars0 = stars;
        party = pr.party(); tier = pr.tier(); stars = pr.stars();
        try { return finish0(pr); } finally { party = party0; tier = tier0; stars = stars0; }
    }

    private static Result finish0(Prep pr) {
        ServerLevel dim = pr.dim(); DungeonTheme theme = pr.theme(); BlockPos anchor = pr.anchor();
        long seed = pr.seed(); int instanceId = pr.instanceId(); int keysWanted = pr.keysWanted();
        // When both isFonderie() and isGel() are false, the default branches below apply: sentinel
        // variant 4, the root queen as boss, and the statue, swarm, toad and lurker pass.
        FailleTheme ft = FailleTheme.of(theme.key());
        var plan = pr.plan();
        DungeonAssembler.describe(plan);
        // Sols des salles comblés (voir sealFloors).
        sealFloors(dim, plan);
        // All seeded population choices draw from this one stream. Adding, removing or reordering
        // a draw anywhere below changes every later choice. Helpers that use dim.random instead
        // are not reproducible from the seed.
        var rnd = RandomSource.create(seed ^ 0xfa11eL);
        // Every entity and text display created below carries this instance-specific tag.
        String tag = "faille_" + instanceId;

        // Captures : marqueurs, portes scellées, portes à clé.
        record Marker(int kind, BlockPos pos, DungeonAssembler.Placed room) {}
        // Markers are collected first and acted on afterwards. This lets later decisions, such as
        // the first marker of a room, the treasure room and the special rooms, see all of them.
        List<Marker> markers = new ArrayList<>();
        List<BlockPos> gates = new ArrayList<>();
        List<BlockPos> keyDoors = new ArrayList<>();
        List<BlockPos> signs = new ArrayList<>();
        // Every block of every room box is scanned. Marker blocks give their KIND value and are
        // replaced with air using flag 2, which updates clients without neighbour updates, before
        // anything spawns on them.
        for (var p : plan.rooms()) {
            for (BlockPos c : BlockPos.betweenClosed(p.box().minX(), p.box().minY(), p.box().minZ(),
                    p.box().maxX(), p.box().maxY(), p.box().maxZ())) {
                var st = dim.getBlockState(c);
                if (st.is(FoxBlocks.DUNGEON_MARKER.get())) {
                    // betweenClosed reuses one mutable cursor, so any position kept after the loop
                    // must be copied with immutable().
                    markers.add(new Marker(st.getValue(DungeonMarkerBlock.KIND), c.immutable(), p));
                    // Consomme le marqueur.
                    dim.setBlock(c, Blocks.AIR.defaultBlockState(), 2);
                } else if (st.is(FoxBlocks.LOCK_DOOR.get())) {
                    // LOCK_DOOR blocks are split on their BOSS property. Boss gates go into the
                    // Result; the other key doors get a required key count later.
                    if (st.getValue(LockDoorBlock.BOSS)) gates.add(c.immutable());   // porte du boss
                    else keyDoors.add(c.immutable());                                  // porte à clé
                }
            }
        }
        // Default arrival, one block above the anchor. A kind-7 marker replaces it, and if there
        // are several, the last one scanned wins.
        BlockPos arrival = anchor.above();
        UUID boss = null;
        List<DungeonMap.Poi> pois = new ArrayList<>();

        // Mobs par marqueur ; pièce de type « gate ».
        DungeonAssembler.Placed gate = plan.rooms().stream()
                .filter(room -> room.def().kind().equals("gate")).findFirst().orElse(null);
        // Rooms that have already had a kind 1 or 2 marker. contains() compares with equals on
        // Placed.
        List<DungeonAssembler.Placed> seen = new ArrayList<>();
        Marker treasureRoom = null;
        // Kinds handled: 1–2 room mobs, 3 boss, 5 treasure chest, 6 exit, 7 arrival, 8 sign, 9
        // ent, 10 thorn vine, 11 extra chest, 12 archer group. Kind 4 is left for the key pass,
        // and any other value does nothing.
        for (Marker m : markers) {
            switch (m.kind()) {
                case 1, 2 -> {
                    boolean first = !seen.contains(m.room());
                    if (first) seen.add(m.room());
                    if (first || rnd.nextFloat() < 0.95f) {             // marqueurs suivants de la salle : 95 %
                        // crowd() is recomputed and rounded on each test. One player at one star
                        // gives 1 mob per marker; three players at two stars give (1 + 1.2) × 1.25
                        // = 2.75, rounded to 3.
                        for (int c = 0; c < Math.round(crowd()); c++) {
                            // Kind 1 in the fonderie spawns an automaton, variant 1 a third of the
                            // time, which scale() treats as the gunner. Kind 1 in the gel spawns a
                            // skeleton, an archer a third of the time. Every other case spawns a
                            // sentinel: variant 0 for kind 1, and for kind 2 variant 2, 3 or 4 by
                            // theme.
                            if (ft.isFonderie() && m.kind() == 1) {
                                spawnAutomaton(dim, m.pos(), rnd.nextFloat() < 0.33f ? 1 : 0, tag, pickLevel(rnd));
                            } else if (ft.isGel() && m.kind() == 1) {
                                spawnSkeleton(dim, m.pos(),
                                        rnd.nextFloat() < 0.33f ? CustomMobType.SKELETON_ARCHER
                                                : CustomMobType.SKELETON_GRUNT,
                                        pickLevel(rnd), tag, rnd);
                            } else
                                spawnSentinel(dim, m.pos(),
                                        m.kind() == 2
                                                ? (ft.isFonderie() ? 2 : ft.isGel() ? 3 : 4) : 0, tag);
                        }
                    }
                }
                case 3 -> {
                    // Each kind-3 marker spawns a boss, and only the UUID from the last one is
                    // kept for the Result.
                    boss = spawnBoss(dim, m.pos(), tag, ft);
                    pois.add(new DungeonMap.Poi("boss", m.pos()));
                }
                case 5 -> {
                    pois.add(new DungeonMap.Poi("coffre", m.pos()));
                    if (treasureRoom == null) treasureRoom = m;  // premier coffre = salle du trésor
                    // Every kind-5 chest first gets the tier loot. The treasure pass below may
                    // reconfigure the ones nearest the treasure room.
                    lootChest(dim, m.pos(), rnd, ft);
                }
                case 6 -> {
                    // The exit block stores the raw theme key, not the FailleTheme id used for
                    // chest styles.
                    placeExit(dim, m.pos(), theme.key());
                    pois.add(new DungeonMap.Poi("sortie", m.pos()));
                }
                case 7 -> arrival = m.pos();
                // Signs are only recorded here. Their text displays are created after the keys are
                // placed, because the text states the key count.
                case 8 -> signs.add(m.pos());
                case 9 -> {
                    var nbt = new CompoundTag();
                    nbt.putString("id", "foxdeathmod:ent");
                    nbt.putBoolean("PersistenceRequired", true);
                    var tags = new ListTag();
                    tags.add(StringTag.valueOf(tag));
                    nbt.put("Tags", tags);
                    // spawn() positions and adds the ent. scale() then sets its stats and does
                    // nothing if loading returned null.
                    scale(spawn(dim, nbt, m.pos()), pickLevel(rnd));
                }
                case 10 -> {
                    var nbt = new CompoundTag();
                    nbt.putString("id", "foxdeathmod:thorn_vine");
                    nbt.putBoolean("PersistenceRequired", true);
                    // NoGravity holds the vine at the position set below the marker. It is not
                    // passed through scale(), so it keeps its default stats.
                    nbt.putBoolean("NoGravity", true);
                    var tags = new ListTag();
                    tags.add(StringTag.valueOf(tag));
                    nbt.put("Tags", tags);
                    var p = m.pos();
                    Entity e = EntityType.loadEntityRecursive(nbt, dim,
                            // 1,6 bloc sous le marqueur
                            en -> {
                                en.moveTo(p.getX() + 0.5, p.getY() + 1 - 2.6, p.getZ() + 0.5, 0, 0);
                                return en;
                            });
                    // loadEntityRecursive returns null when the entity cannot be loaded; only a
                    // loaded entity is added.
                    if (e != null) dim.addFreshEntity(e);
                }
                // Kind-11 chests get the tier loot, but they are not points of interest, do not
                // mark their room special and are never ranked for the treasure reward.
                case 11 -> lootChest(dim, m.pos(), rnd, ft);
                case 12 -> {
                    // Groupe de tireurs : au moins 1, 70 % de la foule.
                    for (int c = 0; c < Math.max(1, Math.round(crowd() * 0.7f)); c++) {
                        if (ft.isFonderie()) spawnAutomaton(dim, m.pos(), 1, tag, pickLevel(rnd));
                        else spawnSkeleton(dim, m.pos(), CustomMobType.SKELETON_ARCHER,
                                pickLevel(rnd), tag, rnd);
                    }
                }
            }
        }

        // --- COFFRES DU TRÉSOR : butin selon le palier ---
        // Salles spéciales (arrivée, boss, coffre) : pas de population routinière.
        Set<DungeonAssembler.Placed> special = new HashSet<>();
        // A room holding an arrival, boss or kind-5 chest marker is skipped by the dart traps and
        // the routine spawns below.
        for (var mk : markers) if (mk.kind() == 7
                || mk.kind() == 3 || mk.kind() == 5) {
            special.add(mk.room());
        }
        if (treasureRoom != null) {
            // The treasure room is the room of the first kind-5 marker in scan order. The centre
            // of its box, one block above the floor, is the reference point for ranking chests.
            var tb = treasureRoom.room().box();
            var ctr = new BlockPos((tb.minX() + tb.maxX()) / 2, tb.minY() + 1, (tb.minZ() + tb.maxZ()) / 2);
            List<BlockPos> chests = new ArrayList<>();
            // All kind-5 chests in the faille are ranked by squared distance to that centre, not
            // just those inside the treasure room.
            for (Marker mk : markers) if (mk.kind() == 5) chests.add(mk.pos());
            chests.sort(Comparator.comparingDouble(cp -> cp.distSqr(ctr)));
            // At tier 1 or below, the three nearest chests are set up again with fresh seeds. The
            // nearest gets the legendary table and the final flag, the next two get the epic
            // table, and all three have their admin key cleared. Other chests keep their
            // lootChest() setup.
            if (tier <= 1) {
                // Palier 1 : les 3 coffres les plus centraux, le premier légendaire et final.
                for (int i = 0; i < chests.size() && i < 3; i++) {
                    if (dim.getBlockEntity(chests.get(i)) instanceof LootChestBlockEntity lc) {
                        lc.setup(i == 0 ? Butin.FAILLE_LEGENDAIRE_T1
                                        : Butin.DONJON_EPIQUE,
                                rnd.nextLong(), List.of());
                        lc.setAdminKey("");
                        if (i == 0) lc.setFinal(true);
                    }
                }
            } else if (!chests.isEmpty() && dim.getBlockEntity(chests.get(0))
                    instanceof LootChestBlockEntity lc) {
                // Above tier 1 only the nearest chest changes: it gets a gear reward from
                // BREACH_STARS[stars - 1] and the tier, so stars must be 1 to 3. Its earlier loot
                // table is not reset here.
                lc.setGearReward(1.0, GearLoot.BREACH_STARS[stars - 1], tier);
                lc.setFinal(true);
            }
        }
        // SORTIE dans la salle du trésor si elle n'y est pas déjà,
        // loin de l'entrée et des coffres.
        BoundingBox tBox = treasureRoom == null ? null : treasureRoom.room().box();
        // An exit is added only when no existing exit lies inside the treasure room's box. Kind-6
        // exits elsewhere do not count.
        if (tBox != null && pois.stream().noneMatch(poi -> poi.kind().equals("sortie")
                && tBox.isInside(poi.pos()))) {
            // farEnd returns null when no free floor cell is at least 3 blocks (Manhattan) from
            // every chest. In that case no extra exit is placed.
            BlockPos ex = farEnd(dim, treasureRoom.room());
            if (ex != null) {
                placeExit(dim, ex, theme.key());
                pois.add(new DungeonMap.Poi("sortie", ex));
            }
        }

        // --- PIÈGES À DARDS (~50 % des salles éligibles) : plaque au sol
        // + tireurs sur les murs en ligne droite ---
        {
            // Counts the rooms that actually received a pressure plate.
            int darts = 0;
            for (var p : plan.rooms()) {
                String k = p.def().kind();
                // A room qualifies only if it has depth 1 or more, is not special, is not the gate
                // room, is not a boss, treasure or stairs kind, and is neither a couloir_ nor the
                // dards room. The random draw is last, so it is consumed only by rooms that pass
                // every other test.
                if (p.depth() < 1 || special.contains(p) || p == gate || k.equals("boss")
                        || k.equals("treasure") || k.equals("stairs")
                        || p.def().id().startsWith("couloir_") || p.def().id().equals("dards")
                        || rnd.nextFloat() > 0.50f) continue;
                var b = p.box();
                // The plate aims at the room centre shifted by −1..1 on x and z. freeNear then
                // finds a standing spot inside the box near that point.
                BlockPos plate = freeNear(dim, new BlockPos((b.minX() + b.maxX()) / 2
                        + rnd.nextInt(3) - 1, b.minY() + 1, (b.minZ() + b.maxZ()) / 2
                        + rnd.nextInt(3) - 1), b);
                // The room is skipped when there is no spot, or when the spot holds a block that
                // is neither air nor replaceable.
                if (plate == null || !dim.getBlockState(plate).isAir()
                        && !dim.getBlockState(plate).canBeReplaced()) continue;
                int shooters = 0;
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    // Each ray starts one block above the plate and steps up to nine blocks along
                    // one horizontal direction. It stops early at the edge of the room box.
                    BlockPos q = plate.above();
                    for (int i = 1; i <= 9; i++) {
                        BlockPos w = q.relative(d, i);
                        if (!b.isInside(w)) break;
                        var ws = dim.getBlockState(w);
                        if (ws.getCollisionShape(dim, w).isEmpty()) continue;    // vide : on va plus loin
                        // mur plein à 3 blocs ou plus : tireur tourné vers la plaque
                        if (ws.isSolidRender(dim, w) && i >= 3) {
                            // This is reached only for a full-render block 3 to 9 steps away. A
                            // nearer wall, or a colliding block that does not render solid, ends
                            // the ray without a shooter. Flag 3 also notifies neighbours.
                            dim.setBlock(w, FoxBlocks.DART_SHOOTER.get().defaultBlockState()
                                    .setValue(DartBlocks.Shooter.FACING, d.getOpposite()), 3);
                            shooters++;
                        }
                        break;                                                   // premier obstacle : arrêt
                    }
                }
                // The plate is placed only when at least one wall received a shooter, so a plate
                // is never left with nothing to fire.
                if (shooters > 0) {
                    dim.setBlock(plate, FoxBlocks.DART_PLATE.get().defaultBlockState(), 3);
                    darts++;
                }
            }
            LogUtils.getLogger().info("[faille] {} pièges à dards ajoutés", darts);
        }

        // Mobs routiniers : 0-1 par couloir, 2-4 par salle, × crowd()
        // (1 + 0,6 par joueur après le 1er).
        // Élites : 8 % des tirages, au plus 2 + stars dans toute la faille.
        int skeletons = 0, elites = 0;
        // Besides the rooms skipped by the dart pass, routine mobs also skip entrance and gate
        // kinds. Corridors are allowed here.
        for (var p : plan.rooms()) {
            String k = p.def().kind();
            if (p.depth() < 1 || special.contains(p) || p == gate
                    || k.equals("stairs") || k.equals("entrance") || k.equals("boss")
                    || k.equals("treasure") || k.equals("gate")) continue;
            // Corridors draw 0 or 1 mobs and other rooms 2 to 4, then the count is multiplied by
            // crowd and rounded. For example, 4 × 1.6 = 6.4 gives 6, and a corridor's 1 × 1.25
            // gives 1.
            int n = Math.round((k.equals("corridor") ? rnd.nextInt(2) : 2 + rnd.nextInt(3)) * crowd());
            var b = p.box();
            BlockPos c = new BlockPos((b.minX() + b.maxX()) / 2, b.minY() + 1, (b.minZ() + b.maxZ()) / 2);
            for (int i = 0; i < n; i++) {
                // Each mob aims at a point up to 3 blocks off the centre on x and z. If freeNear
                // finds nothing, that mob is dropped rather than retried, so fewer than n may
                // appear.
                BlockPos at = freeNear(dim, c.offset(rnd.nextInt(7) - 3, 0, rnd.nextInt(7) - 3), b);
                if (at == null) continue;
                // Each mob has an 8 % chance of being an elite while fewer than 2 + stars elites
                // exist in the whole faille: 3 at one star, 5 at three. The float is drawn for
                // every mob, even once the cap is reached.
                if (rnd.nextFloat() < 0.08f && elites < 2 + stars) {
                    spawnSkeleton(dim, at, ELITES[rnd.nextInt(ELITES.length)], pickLevel(rnd), tag, rnd);
                    elites++;
                } else if (ft.isFonderie()) {
                    spawnAutomaton(dim, at, rnd.nextFloat() < 0.3f ? 1 : 0, tag, pickLevel(rnd));
                } else {
                    spawnSkeleton(dim, at, rnd.nextFloat() < 0.3f
                            ? CustomMobType.SKELETON_ARCHER
                            : CustomMobType.SKELETON_GRUNT, pickLevel(rnd), tag, rnd);
                }
                // Counts every routine mob attempted, including automatons and elites, whether or
                // not the level accepted it.
                skeletons++;
            }
        }

        // --- FAUNE DES SALLES : sentinelles (fonderie/gel), sinon statues,
        // essaims, crapauds et rôdeurs ---
        int statues = 0, swarms = 0, toads = 0, lurkers = 0;
        if (ft.isFonderie() || ft.isGel()) {
            for (var p : plan.rooms()) {            // sentinelle dans ~45 % des halls
                String k = p.def().kind();
                // Only halls qualify here, and the 45 % draw is taken only for rooms that pass the
                // other checks.
                if (p.depth() < 1 || special.contains(p) || p == gate
                        || !k.equals("hall") || rnd.nextFloat() > 0.45f) continue;
                var b = p.box();
                BlockPos at = freeNear(dim, new BlockPos((b.minX() + b.maxX()) / 2 + rnd.nextInt(7) - 3,
                        b.minY() + 1, (b.minZ() + b.maxZ()) / 2 + rnd.nextInt(7) - 3), b);
                if (at == null) continue;
                // Gel halls get sentinel variant 3 and fonderie halls variant 2, matching the
                // choice made for kind-2 markers.
                spawnSentinel(dim, at, ft.isGel() ? 3 : 2, tag);
                statues++;
            }
        }
        // For fonderie and gel this iterates an empty list, so the loop runs only for the other
        // themes.
        for (var p : (ft.isFonderie() || ft.isGel()) ? List.<DungeonAssembler.Placed>of() : plan.rooms()) {      // autres thèmes seulement
            String k = p.def().kind();
            if (p.depth() < 1 || special.contains(p) || p == gate
                    || k.equals("stairs") || k.equals("boss") || k.equals("treasure")) continue;
            var b = p.box();
            BlockPos c = new BlockPos((b.minX() + b.maxX()) / 2, b.minY() + 1, (b.minZ() + b.maxZ()) / 2);
            // Statue count before the crowd factor. A gardiens room at crowd 1.6 gets round(3.2) =
            // 3. The hall test comes first, so the random draw is taken only for halls.
            int st = p.def().id().equals("gardiens") ? 2                  // salle "gardiens" : 2 statues
                    : (k.equals("hall") && rnd.nextFloat() < 0.30f ? 1 : 0);  // ~30 % des halls
            for (int i = 0; i < Math.round(st * crowd()); i++) {
                // Statues scatter up to 4 blocks from the centre. spawnTyped returns false when
                // creation or addFreshEntity fails, so the counter includes only mobs actually
                // added.
                BlockPos at = freeNear(dim, c.offset(rnd.nextInt(9) - 4, 0, rnd.nextInt(9) - 4), b);
                if (at != null && spawnTyped(dim, FoxEntities.GUARDIAN_STATUE.get(),
                        at, tag, pickLevel(rnd))) statues++;
            }
            if (!k.equals("corridor") && rnd.nextFloat() < 0.40f) {
                // essaim dans un angle (~40 % des salles)
                BlockPos corner = new BlockPos(rnd.nextBoolean() ? b.minX() + 1 : b.maxX() - 1,
                        b.minY() + 1, rnd.nextBoolean() ? b.minZ() + 1 : b.maxZ() - 1);
                BlockPos at = freeNear(dim, corner, b);
                if (at != null && spawnTyped(dim, FoxEntities.DARK_SWARM.get(),
                        at, tag, pickLevel(rnd))) swarms++;
            }
            if (!k.equals("corridor") && rnd.nextFloat() < 0.50f) {       // crapauds à spores (~50 % des salles)
                // Toads are spawned one per rounded crowd unit.
                for (int i = 0; i < Math.round(crowd()); i++) {
                    BlockPos at = freeNear(dim, c.offset(rnd.nextInt(9) - 4, 0, rnd.nextInt(9) - 4), b);
                    if (at != null && spawnTyped(dim, FoxEntities.SPORE_TOAD.get(),
                            at, tag, pickLevel(rnd))) toads++;
                }
            }
            // The lurker draw has no kind filter beyond the loop's exclusions, so corridors can
            // get one too.
            if (rnd.nextFloat() < 0.35f) {          // rôdeur accroché au plafond (~35 % des pièces)
                BlockPos floor = freeNear(dim, c.offset(rnd.nextInt(5) - 2, 0, rnd.nextInt(5) - 2), b);
                // Without a free floor spot, or without a ceiling spot from ceilingSpot, no lurker
                // is created.
                BlockPos hang = floor == null ? null : VineLurkerEntity.ceilingSpot(dim, floor, 12);
                if (hang != null) {
                    var v = FoxEntities.VINE_LURKER.get().create(dim);
                    if (v != null) {
                        // The lurker is placed 0.3 above the returned block, centred, with a
                        // random yaw from the seeded stream.
                        v.moveTo(hang.getX() + 0.5, hang.getY() + 0.3,
                                hang.getZ() + 0.5, rnd.nextFloat() * 360f, 0);
                        v.setPersistenceRequired(); v.addTag(tag); scale(v, pickLevel(rnd));
                        v.hang();      // accroché avant l'ajout au monde
                        if (dim.addFreshEntity(v)) lurkers++;
                    }
                }
            }
        }
        LogUtils.getLogger().info("[faille] {} statues, {} essaims, {} crapauds, {} rôdeurs",
                statues, swarms, toads, lurkers);
        LogUtils.getLogger().info("[faille] {} squelettes, sortie au trésor : {}", skeletons, treasureRoom != null);

        // Clés : marqueurs de clé hors de la pièce gate et de ce qui est derrière,
        // une clé par salle ; repli au sol s'il en manque.
        List<BlockPos> keys = new ArrayList<>();
        // Kind-4 key markers. Their blocks were already turned to air during the scan.
        var keySpots = markers.stream().filter(mk -> mk.kind() == 4).toList();
        // Without a gate room no keys are placed and keys stays empty. Signs then show the
        // singular text, and key doors need one key.
        if (gate != null) {
            // The list is copied into an ArrayList because Stream.toList() returns an unmodifiable
            // list, which cannot be sorted. The candidates exclude the gate room, rooms behind it
            // and depth 0.
            var ok = new ArrayList<>(keySpots.stream()
                    .filter(mk -> mk.room() != gate && !mk.room().behind(gate)
                            && mk.room().depth() >= 1).toList());
            ok.sort((a, b) -> {   // salles dont le gate n'est pas derrière d'abord, puis les plus profondes
                boolean sa = !gate.behind(a.room()), sb = !gate.behind(b.room());
                if (sa != sb) return sa ? -1 : 1;
                return Integer.compare(b.room().depth(), a.room().depth());
            });
            var used = new ArrayList<DungeonAssembler.Placed>();
            for (Marker m : ok) {
                // Stops once keysWanted is reached, so keysWanted 0 places no keys. The used list
                // allows one key per room: with two markers in the first-ranked room and
                // keysWanted 2, one key goes there and one in the next room.
                if (keys.size() >= keysWanted) break;
                if (used.contains(m.room())) continue;
                used.add(m.room());
                keys.add(m.pos());
            }
            // Marqueurs insuffisants : compléter au sol d'autres salles
            while (keys.size() < keysWanted) {
                // floorSpot marks every room it tries as used, whether or not it finds a spot.
                // Each call therefore moves on, and the loop ends once the candidate rooms run
                // out.
                BlockPos spot = floorSpot(dim, plan, gate, used);
                if (spot == null) break;
                keys.add(spot);
            }
            // Every key position, from a marker or from the fallback, becomes a shared key chest.
            for (BlockPos k : keys) placeKeyChest(dim, k, ft);
        }
        // Pancarte par marqueur : l'énigme, dans le ton du thème.
        for (BlockPos s : signs) {
            // The text depends on the final key count: with 3 keys it reads "3 " + keys() + " à
            // trouver " + where(). With 0 or 1 key it shows the singular line.
            String msg = keys.size() > 1
                    ? keys.size() + " " + ft.keys() + " à trouver " + ft.where()
                    : "Une " + ft.key() + " à trouver";
            // "\\n" in the Java source puts a backslash-n into the JSON text, and JSON parsing
            // turns it into a line break.
            msg += "\\nOuvre la porte scellée · Affronte " + ft.bossShort()
                    + "\\nSa herse s'ouvrira sur le trésor";
            var nbt = new CompoundTag();
            nbt.putString("id", "minecraft:text_display");
            nbt.putString("billboard", "center");
            nbt.putInt("background", 0x90102010);
            nbt.putInt("line_width", 260);
            // The text is a JSON array: the upper-case title in the theme colour with its own line
            // break, then the message in a fixed colour.
            nbt.putString("text", "[{\"text\":\"" + ft.upperTitle() + "\\n\",\"color\":\""
                    + ft.titleColor() + "\"},"
                    + "{\"text\":\"" + msg + "\",\"color\":\"#E8E8E8\"}]");
            var tags = new ListTag();
            tags.add(StringTag.valueOf(tag));
            nbt.put("Tags", tags);
            // The display is centred in the marker's block, 0.8 above its base.
            Entity e = EntityType.loadEntityRecursive(nbt, dim, en -> {
                en.moveTo(s.getX() + 0.5, s.getY() + 0.8, s.getZ() + 0.5, 0, 0);
                return en;
            });
            if (e != null) dim.addFreshEntity(e);
        }

        // Portes à clé : nombre de clés requis (si la faille a des pancartes).
        if (!signs.isEmpty()) {
            for (BlockPos d : keyDoors) {
                if (dim.getBlockEntity(d) instanceof LockDoorBlockEntity be) {
                    be.setKeysNeeded(Math.max(1, keys.size()));
                }
            }
        }
        BlockPos arr = arrival;
        // 144 is 12², so this checks for an exit within 12 blocks of the arrival. In that case the
        // arrival is not added as its own point of interest.
        boolean exitNearArrival = pois.stream().anyMatch(poi -> poi.kind().equals("sortie")
                && poi.pos().distSqr(arr) < 144);
        // Chunks autour de l'arrivée forcés (7×7).
        var ac = new ChunkPos(arrival);
        // Offsets −3..3 on both axes around the arrival's chunk, 49 chunks in all, are set forced
        // in the level.
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++)
            dim.setChunkForced(ac.x + dx, ac.z + dz, true);

        if (!exitNearArrival)
            pois.add(new DungeonMap.Poi("arrivee", arrival));
        for (BlockPos k : keys)
            pois.add(new DungeonMap.Poi("cle", k));
        // rooms reports the plan's placed room count rather than the requested pr.rooms(). The map
        // is built from the plan and the level.
        return new Result(arrival, boss, gates, plan.bounds(), keys, plan.rooms().size(),
                DungeonMap.fromPlan(plan, dim), pois, keyDoors);
    }

    /** Orientation dos au premier mur plein voisin (sinon nord). */
    private static Direction wallFacing(ServerLevel dim, BlockPos pos) {
        // Directions are tried in Direction.Plane.HORIZONTAL order. The first neighbour that
        // renders as a full block wins, and the result faces away from it.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (dim.getBlockState(pos.relative(d)).isSolidRender(dim, pos.relative(d)))
                return d.getOpposite();
        }
        return Direction.NORTH;
    }

    private static void placeExit(ServerLevel dim, BlockPos pos, String theme) {
        // Exit faille block facing away from the nearest wall, placed with flag 3. The theme key
        // goes on its block entity when one exists.
        Direction f = wallFacing(dim, pos);
        dim.setBlock(pos, FoxBlocks.FAILLE.get().defaultBlockState()
                .setValue(FailleBlock.FACING, f).setValue(FailleBlock.EXIT, true), 3);
        if (dim.getBlockEntity(pos) instanceof FailleBlock.Entity be) be.setTheme(theme);
    }

    private static void placeKeyChest(ServerLevel dim, BlockPos pos, FailleTheme ft) {
        // The key chest faces away from the nearest full wall, like the exit block.
        dim.setBlock(pos, FoxBlocks.LOOT_CHEST.get().defaultBlockState()
                .setValue(ChestBlock.FACING, wallFacing(dim, pos)), 3);
        if (dim.getBlockEntity(pos) instanceof LootChestBlockEntity chest) {
            var key = new ItemStack(FoxItems.DUNGEON_KEY.get());
            if (ft.isFonderie() || ft.isGel()) {
                // Fonderie/gel : la clé porte le nom du thème.
                key.set(DataComponents.ITEM_NAME,
                        Component.literal(ft.key()));
            }
            // Key chests are shared and get a fixed list: one dungeon key, a golden apple and two
            // fragments for the current tier. No loot table is passed.
            chest.setShared(true);
            chest.setup(null, 0, List.of(
                    key,
                    new ItemStack(Items.GOLDEN_APPLE),
                    new ItemStack(Butin.fragment(tier), 2)));
            chest.setStyle("cle");
        }
        // Lichen lumineux au plafond, deux blocs au-dessus du coffre — signal visuel.
        BlockPos up = pos.above(2);
        // Lichen is placed only when the spot two above the chest is air and the block over that
        // spot is full, so it hangs on its UP face from a ceiling.
        if (dim.getBlockState(up).isAir()
                && dim.getBlockState(up.above()).isSolidRender(dim, up.above())) {
            dim.setBlock(up, Blocks.GLOW_LICHEN.defaultBlockState()
                    .setValue(MultifaceBlock
                            .getFaceProperty(Direction.UP), true), 3);
        }
    }

    /** Repli sans marqueur : un spot au sol dans la salle libre la plus profonde. */
    private static BlockPos floorSpot(ServerLevel dim, DungeonAssembler.Plan plan,
                                      DungeonAssembler.Placed gate, List<DungeonAssembler.Placed> used) {
        // Candidates have depth 1 or more, are neither the gate nor behind it, are not already
        // used, and are not corridor, stairs or entrance kinds.
        var rooms = new ArrayList<>(plan.rooms().stream()
                .filter(rm -> rm.depth() >= 1 && rm != gate && !rm.behind(gate)
                        && !used.contains(rm)
                        && !rm.def().kind().equals("corridor")
                        && !rm.def().kind().equals("stairs")
                        && !rm.def().kind().equals("entrance")).toList());
        // Deepest rooms first, matching the depth order used for marker keys.
        rooms.sort((a, b) -> Integer.compare(b.depth(), a.depth()));
        for (var p : rooms) {
            // The room is marked used before the search, so a room with no valid cell is never
            // offered again.
            used.add(p);
            var b = p.box();
            BlockPos c = new BlockPos((b.minX() + b.maxX()) / 2, b.minY() + 1, (b.minZ() + b.maxZ()) / 2);
            // The search widens r from 0 to 5 and climbs dy from 0 to 5 above the centre. It
            // returns the first air cell that has air above it and a full block below. For
            // example, a centre on top of a two-block platform yields the cell at dy 2.
            for (int r = 0; r < 6; r++) for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                for (int dy = 0; dy < 6; dy++) {
                    BlockPos q = c.offset(dx, dy, dz);
                    if (dim.getBlockState(q).isAir() && dim.getBlockState(q.above()).isAir()
                            && dim.getBlockState(q.below()).isSolidRender(dim, q.below())) return q;
                }
            }
        }
        return null;
    }

    // --- Contexte d'équipe (réglé avant `build`) ---------------------

    /** Niveaux des joueurs de l'équipe — le donjon s'y adapte. */
    public static List<Integer> party = List.of(LEVEL);
    /** Palier Breach — borne les niveaux et choisit le butin. */
    public static int tier = 1;
    /** Étoiles Breach (1..3) — bonus de niveau et de foule. */
    public static int stars = 1;
    /**
     * Each of these arrays has one entry per star level 1..3, indexed with stars − 1.
     */
    public static final int[] STAR_LEVEL_BONUS = {0, 2, 4};    // bonus de niveau par étoile
    public static final float[] STAR_CROWD = {1f, 1.25f, 1.5f};
    public static final int[] STAR_ROOMS = {14, 18, 22};

    /** Niveau effectif = bornes du palier + bonus d'étoile (borné à 1..50). */
    static int clampLevel(int lvl) {
        // Tier t bounds the level to 10t−9..10t before the star bonus. At tier 2, level 25 becomes
        // 20, plus 2 at two stars gives 22; level 3 becomes 11, plus 0 at one star gives 11. The
        // result is then kept within 1..50.
        int lo = tier * 10 - 9, hi = tier * 10;
        return Math.max(1, Math.min(50, Math.max(lo, Math.min(hi, lvl)) + STAR_LEVEL_BONUS[stars - 1]));
    }

    /** Niveau d'un joueur selon le GS de son équipement (borné à 1..50). */
    public static int levelFor(Player p) {
        int gs = GearScore.equipped(p);
        // A gear score of 250 gives 5 + 150/15 = 15. A score of 100 gives 5. A score of 40 gives 5
        // − 4 = 1, and 0 rounds to −2, which is raised to 1.
        return Math.max(1, Math.min(50, Math.round(5 + (gs - 100) / 15f)));
    }

    /** Niveau d'UN mob routinier : tiré au sort dans l'équipe, par palier + étoiles. */
    static int pickLevel(RandomSource r) {
        // Picks one member's level uniformly. The party must not be empty, since nextInt needs a
        // positive bound.
        return clampLevel(party.get(r.nextInt(party.size())));
    }

    /** Niveau du boss : le plus haut de l'équipe, par palier + étoiles. */
    static int topLevel() {
        // Uses the highest party level, or LEVEL when the party is empty, clamped like any mob
        // level.
        return clampLevel(party.stream().mapToInt(Integer::intValue).max().orElse(LEVEL));
    }

    /** Multiplicateur de foule de l'équipe (1, 1.6, 2.2, ...) × étoiles. */
    static float crowd() {
        // One extra player adds 0.6: two players at three stars give 1.6 × 1.5 = 2.4. Callers
        // round the result.
        return (1f + 0.6f * (party.size() - 1)) * STAR_CROWD[stars - 1];
    }

    /** Re-scale au niveau mémorisé dans l'entité (LEVEL par défaut). */
    public static void scale(Entity e) {
        // getInt yields 0 when the key is absent, so a missing or non-positive stored level falls
        // back to LEVEL. A null entity passes through to scale(e, int), which ignores it.
        int lvl = e == null ? LEVEL : e.getPersistentData().getInt("elvania_level");
        scale(e, lvl > 0 ? lvl : LEVEL);
    }

    /** Dimensionne un mob breach (PV, dégâts, nom) sur la courbe de son niveau
     *  et mémorise ce niveau. Les autres entités sont ignorées. */
    public static void scale(Entity e, int LEVEL) {
        if (!(e instanceof LivingEntity le)) return;
        // The tag and stored level are written before the type checks. Any living entity passed in
        // gets them, even one that reaches the final else without stat changes.
        le.addTag("elvania_breach");
        le.getPersistentData().putInt("elvania_level", LEVEL);
        double hp;
        double dmg;
        String base;
        // The first matching branch sets the health factor, the damage factor and the base name,
        // so the order of the instanceof tests matters.
        if (le instanceof ForgeMasterEntity) {
            hp = MobScaling.health(LEVEL, true) * 6.5;
            dmg = MobScaling.damage(LEVEL, true) * 1.1;
            base = "Le Maître-forgeron";
        } else if (le instanceof ForgeAutomatonEntity a) {
            // Variant 1 is the gunner, with 0.8 health and plain damage. Any other variant gets
            // full health and 1.15 damage.
            boolean gun = a.getVariant() == 1;
            hp = MobScaling.health(LEVEL, false) * (gun ? 0.8 : 1.0);
            dmg = MobScaling.damage(LEVEL, false) * (gun ? 1.0 : 1.15);
            base = gun ? "Automate canonnier" : "Automate de forge";
        } else if (le instanceof CustomMobEntity cm
                && cm.getMobType() == CustomMobType.SKEL_LICH_KING
                && le.getTags().contains("faille_boss")) {
            // Roi-liche, boss du gel.
            hp = MobScaling.health(LEVEL, true) * 6.5;
            // This branch needs both the lich king type and the faille_boss tag. A lich king
            // without the tag falls to the final else and keeps its stats.
            dmg = MobScaling.damage(LEVEL, true) * 1.1;
            base = "Le Roi-liche";
        } else if (le instanceof RootQueenEntity) {
            hp = MobScaling.health(LEVEL, true) * 6.0;
            dmg = MobScaling.damage(LEVEL, true);
            base = "La Reine-racine";
        } else if (le instanceof MossSentinelEntity g) {
            // Sentinel stats scale the curve by the variant's own hp over 30 and damage over 4.
            hp = MobScaling.health(LEVEL, false) * g.getVariant().hp / 30.0;
            dmg = MobScaling.damage(LEVEL, false) * g.getVariant().damage / 4.0;
            base = g.getVariant().label;
        } else if (le instanceof GuardianStatueEntity) {
            hp = MobScaling.health(LEVEL, false) * 2.2;             // tank
            dmg = MobScaling.damage(LEVEL, false) * 1.5;
            base = "Statue gardienne";
        } else if (le instanceof SporeToadEntity) {
            hp = MobScaling.health(LEVEL, false) * 0.9;
            dmg = MobScaling.damage(LEVEL, false) * 1.2;
            base = "Crapaud à spores";
        } else if (le instanceof VineLurkerEntity) {
            hp = MobScaling.health(LEVEL, false) * 1.0;
            dmg = MobScaling.damage(LEVEL, false) * 1.1;
            base = "Rôdeur de lianes";
        } else if (le instanceof DarkSwarmEntity) {
            hp = MobScaling.health(LEVEL, false) * 0.3;              // fragile à l'unité
            // The damage base is set to 0, so a swarm deals no attack damage through this
            // attribute.
            dmg = 0.0;                                              // pas de dégâts d'attaque
            base = "Essaim de lucioles noires";
        } else if (le instanceof ThornlingEntity) {
            hp = MobScaling.health(LEVEL, false) * 0.6;             // fragile à l'unité
            dmg = MobScaling.damage(LEVEL, false) * 0.7;
            // Thornlings and ents take their display name from their entity type's description.
            base = le.getType().getDescription().getString();
        } else if (le instanceof EntEntity) {
            hp = MobScaling.health(LEVEL, true) * 2.0;
            dmg = MobScaling.damage(LEVEL, true);
            base = le.getType().getDescription().getString();
        } else {
            return; // pas un mob breach
        }
        // Missing attributes are skipped. Health is rounded to a whole number; damage is not.
        AttributeInstance mh = le.getAttribute(Attributes.MAX_HEALTH);
        if (mh != null) mh.setBaseValue(Math.round(hp));
        AttributeInstance ad = le.getAttribute(Attributes.ATTACK_DAMAGE);
        if (ad != null) ad.setBaseValue(dmg);
        // Health is reset to the new maximum after the base value changes, so the mob starts at
        // full health.
        le.setHealth(le.getMaxHealth());
        le.setCustomName(Component.literal(base + " Nv." + LEVEL));
        // The name shows as base label + " Nv." + level, visible only when looked at.
        le.setCustomNameVisible(false);
    }

    /** Point libre de la salle le plus loin de son entrée, à plus de 2 blocs
     *  (Manhattan) de tout coffre. */
    private static BlockPos farEnd(ServerLevel dim, DungeonAssembler.Placed room) {
        // Entrée probable = point de la salle le plus proche du centre du parent.
        var b = room.box();
        BlockPos entry;
        // The entry is the parent's centre clamped into this room's box on x and z, at floor
        // height. Without a parent, the box's minimum corner is used.
        if (room.parent() != null) {
            var pb = room.parent().box();
            int px = (pb.minX() + pb.maxX()) / 2, pz = (pb.minZ() + pb.maxZ()) / 2;
            entry = new BlockPos(Math.max(b.minX(), Math.min(b.maxX(), px)), b.minY(),
                    Math.max(b.minZ(), Math.min(b.maxZ(), pz)));
        } else entry = new BlockPos(b.minX(), b.minY(), b.minZ());
        List<BlockPos> chests = new ArrayList<>();
        for (BlockPos c : BlockPos.betweenClosed(b.minX(), b.minY(), b.minZ(),
                b.maxX(), b.maxY(), b.maxZ())) {
            // Chest blocks are gathered from the whole box, floor to ceiling, before the cells are
            // scored.
            if (dim.getBlockState(c).getBlock() instanceof ChestBlock) {
                chests.add(c.immutable());
            }
        }
        BlockPos best = null;
        double bestD = -1;
        // Intérieur de la salle, hors murs et deux blocs sous le plafond.
        for (BlockPos c : BlockPos.betweenClosed(b.minX() + 1, b.minY(), b.minZ() + 1,
                b.maxX() - 1, b.maxY() - 2, b.maxZ() - 1)) {
            // A cell qualifies only if it and the cell above have no collision, it holds no fluid,
            // and the block below has a sturdy top face.
            if (!dim.getBlockState(c).getCollisionShape(dim, c).isEmpty()
                    || !dim.getBlockState(c.above()).getCollisionShape(dim, c.above()).isEmpty()
                    || !dim.getBlockState(c).getFluidState().isEmpty()
                    || !dim.getBlockState(c.below()).isFaceSturdy(dim, c.below(), Direction.UP)) continue;
            boolean nearChest = false;
            // A Manhattan distance below 3 rejects the cell. With a chest at (0,0,0), cell (1,0,1)
            // at distance 2 is rejected and (2,0,1) at distance 3 is kept.
            for (BlockPos ch : chests) if (ch.distManhattan(c) < 3) { nearChest = true; break; }
            if (nearChest) continue;
            double d = c.distSqr(entry); // le plus loin de l'ENTRÉE
            // The comparison is strict, so among equally distant cells the first one scanned is
            // kept.
            if (d > bestD) { bestD = d; best = c.immutable(); }
        }
        return best;
    }

    /** Spawn d'un mob typé, taggé et mis à niveau. */
    private static boolean spawnTyped(ServerLevel dim,
            EntityType<? extends Mob> type,
            BlockPos at, String tag, int lvl) {
        // create may return null. The yaw comes from dim.random, not the seeded stream.
        var m = type.create(dim);
        if (m == null) return false;
        m.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, dim.random.nextFloat() * 360f, 0);
        m.setPersistenceRequired();
        m.addTag(tag);
        scale(m, lvl);
        // The result reflects whether the level accepted the mob; callers count only successes.
        return dim.addFreshEntity(m);
    }

    /**
     * Sol des salles : bloc de lumière → lanterne de mer, air → pierre
     * moussue ; sous le sol, tout bloc non plein devient de la pierre.
     */
    private static void sealFloors(ServerLevel dim, DungeonAssembler.Plan plan) {
        var stone = Blocks.STONE.defaultBlockState();
        var brick = Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
        var lantern = Blocks.SEA_LANTERN.defaultBlockState();
        for (var p : plan.rooms()) {
            var b = p.box();
            // The bottom layer (minY) of each room box is treated as the floor, and the layer
            // under it as the foundation.
            for (int x = b.minX(); x <= b.maxX(); x++) for (int z = b.minZ(); z <= b.maxZ(); z++) {
                var f = new BlockPos(x, b.minY(), z);
                var st = dim.getBlockState(f);
                if (st.is(Blocks.LIGHT)) {
                    dim.setBlock(f, lantern, 2);
                } else if (st.isAir()) {
                    dim.setBlock(f, brick, 2);
                }
                BlockPos u = f.below();
                // Any foundation block that does not render as a full block becomes stone, using
                // flag 2 like the floor changes.
                if (!dim.getBlockState(u).isSolidRender(dim, u)) dim.setBlock(u, stone, 2);
            }
        }
    }

    private static void lootChest(ServerLevel dim, BlockPos pos, RandomSource rnd, FailleTheme ft) {
        dim.setBlock(pos, FoxBlocks.LOOT_CHEST.get().defaultBlockState()
                .setValue(ChestBlock.FACING, wallFacing(dim, pos)), 3);
        if (dim.getBlockEntity(pos) instanceof LootChestBlockEntity chest) {
            // The tier loot table is seeded from the faille's stream, so chest contents follow the
            // seed.
            chest.setup(Butin.faille(tier), rnd.nextLong(), List.of());
            chest.setStyle(ft.id());
            // Clé admin par thème et palier (1..5).
            chest.setAdminKey("foxdeathmod:faille/" + ft.id()
                    + "/t" + Math.max(1, Math.min(5, tier)));
        }
    }

    /** Air libre (2 blocs) sur sol solide, près du point donné, dans la salle. */
    private static BlockPos freeNear(ServerLevel dim, BlockPos c, BoundingBox box) {
        // r starts at 1, so the first square is 3×3 around c, centre included, growing to 13×13 at
        // r = 6. Heights run from 2 below to 3 above. Cells are tried by dx, then dz, then dy, so
        // the first match is not always the nearest one. Returns null when nothing fits.
        for (int r = 1; r < 7; r++) {
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                for (int dy = -2; dy < 4; dy++) {
                    BlockPos q = c.offset(dx, dy, dz);
                    if (box.isInside(q)
                            && dim.getBlockState(q).getCollisionShape(dim, q).isEmpty()
                            && dim.getBlockState(q.above()).getCollisionShape(dim, q.above()).isEmpty()
                            && dim.getBlockState(q).getFluidState().isEmpty() // jamais dans un fluide
                            && dim.getBlockState(q.below()).isFaceSturdy(dim, q.below(), Direction.UP)) return q;
                }
            }
        }
        return null;
    }

    // Élites : types élites adultes, hors illusionniste d'ombre.
    private static final CustomMobType[] ELITES =
            Arrays.stream(CustomMobType.values())
                    .filter(t -> t.isElite() && !t.isBaby()
                            && t != CustomMobType.ELITE_ILLUSIONER_SHADOW)
                    .toArray(CustomMobType[]::new);

    /** Spawn d'un mob CUSTOM (squelettes/élites), rescalé à :lvl. */
    private static void spawnSkeleton(ServerLevel dim, BlockPos at,
                                      CustomMobType type, int lvl,
                                      String tag, RandomSource rnd) {
        var m = FoxEntities.CUSTOM_MOB.get().create(dim);
        if (m == null) return;
        m.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, rnd.nextFloat() * 360f, 0);
        // The mob type and level are set before the attributes below are overwritten.
        m.setMobType(type, lvl);
        // PV de la courbe breach relatifs au type, ×1,5 (plancher 4) ; dégâts plancher 1.
        double hp = MobScaling.health(lvl, false) * type.getHealth() / 30.0 * 1.5;
        double dmg = MobScaling.damage(lvl, false) * type.getDamage() / 4.0;
        // The health and damage attributes come from the breach curve scaled by the type's own
        // stats. Health has a floor of 4 and damage a floor of 1. scale() is not called here, so
        // no elvania_level is stored on these mobs.
        m.getAttribute(Attributes.MAX_HEALTH).setBaseValue(Math.max(4, Math.round(hp)));
        if (m.getAttribute(Attributes.ATTACK_DAMAGE) != null)
            m.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(Math.max(1.0, dmg));
        m.setHealth(m.getMaxHealth());
        m.setPersistenceRequired();
        m.addTag(tag);
        // Only elite types get the elite tag; every mob from this method gets the breach tag.
        if (type.isElite()) m.addTag("elvania_elite");
        m.addTag("elvania_breach");
        dim.addFreshEntity(m);
    }

    /** Spawn d'une sentinelle moussue de la variante donnée. */
    private static void spawnSentinel(ServerLevel dim, BlockPos pos, int variant, String tag) {
        var nbt = new CompoundTag();
        nbt.putString("id", "foxdeathmod:moss_sentinel");
        // The variant goes in through NBT, so scale() can read it back through getVariant().
        nbt.putInt("Variant", variant);
        nbt.putBoolean("PersistenceRequired", true);
        var tags = new ListTag();
        tags.add(StringTag.valueOf(tag));
        nbt.put("Tags", tags);
        // The level is drawn from dim.random, not the seeded stream, so sentinel levels do not
        // follow the faille seed.
        scale(spawn(dim, nbt, pos), pickLevel(dim.random)); // nv tiré dans l'équipe, par palier
    }

    /** Spawn d'un automate de forge (brute/canonnier), taggé. */
    private static void spawnAutomaton(ServerLevel dim, BlockPos pos, int variant, String tag, int lvl) {
        var a = FoxEntities.FORGE_AUTOMATON.get().create(dim);
        if (a == null) return;
        a.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, dim.random.nextFloat() * 360f, 0);
        // The variant must be set before scale(), which reads it to choose gunner or brute stats.
        a.setVariant(variant);
        a.setPersistenceRequired();
        a.addTag(tag);
        scale(a, lvl);
        dim.addFreshEntity(a);
    }

    /** Spawn du boss du thème ; retourne son UUID (ou null). */
    private static UUID spawnBoss(ServerLevel dim, BlockPos pos, String tag, FailleTheme ft) {
        if (ft.isGel()) {
            // Gel : le Roi-liche (mob custom).
            var m = FoxEntities.CUSTOM_MOB.get().create(dim);
            if (m == null) return null;
            m.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 180f, 0);
            // The boss level is the top party level after clamping, plus 2. For example, top level
            // 18 at tier 2 and one star gives 18 + 2 = 20.
            m.setMobType(CustomMobType.SKEL_LICH_KING, topLevel() + 2);      // boss : +2 niveaux
            // 420 is a temporary maximum. scale() below replaces it once the boss is in the world.
            m.getAttribute(Attributes.MAX_HEALTH).setBaseValue(420);
            m.setHealth(m.getMaxHealth());
            m.setCustomName(Component.literal(ft.bossName())
                    .withStyle(st -> st.withColor(0x9ADCFF)));
            m.setCustomNameVisible(false);
            m.setPersistenceRequired();
            m.addTag(tag);
            m.addTag("faille_boss");
            m.addTag("elvania_elite");
            dim.addFreshEntity(m);
            // scale() recognises the lich king only because faille_boss was added above. It also
            // replaces the coloured custom name with its own plain "Le Roi-liche Nv.N".
            scale(m, topLevel() + 2);   // PV/dégâts au niveau réel
            return m.getUUID();
        }
        var nbt = new CompoundTag();
        // The fonderie gets the forge master; every other non-gel theme gets the root queen.
        nbt.putString("id", ft.isFonderie() ? "foxdeathmod:forge_master" : "foxdeathmod:root_queen");
        nbt.putBoolean("PersistenceRequired", true);
        nbt.putString("CustomName", "{\"text\":\"" + ft.bossName()
                + "\",\"color\":\"" + ft.bossColor() + "\"}");
        nbt.putBoolean("CustomNameVisible", false);
        var tags = new ListTag();
        tags.add(StringTag.valueOf(tag));
        tags.add(StringTag.valueOf("faille_boss"));
        nbt.put("Tags", tags);
        // PV initiaux, remplacés ensuite par scale().
        nbt.putFloat("Health", 420f);
        Entity e = spawn(dim, nbt, pos);
        // scale() overwrites the NBT name and health with the level-based values. If loading
        // failed, e is null, nothing is scaled and no UUID is returned.
        scale(e, topLevel() + 2);   // boss : +2 niveaux, PV/dmg au niveau réel
        return e == null ? null : e.getUUID();
    }

    private static CompoundTag attr(String id, double base) {
        var t = new CompoundTag();
        t.putString("id", id);
        t.put("base", DoubleTag.valueOf(base));
        return t;
    }

    private static Entity spawn(ServerLevel dim, CompoundTag nbt, BlockPos pos) {
        // The callback centres the entity in the block with a random yaw from dim.random. The
        // entity is returned even if addFreshEntity refuses it.
        Entity e = EntityType.loadEntityRecursive(nbt, dim, en -> {
            en.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                    dim.random.nextFloat() * 360f, 0);
            return en;
        });
        if (e != null) dim.addFreshEntity(e);
        return e;
    }

    static boolean isGateBlock(Block b) {
        // True for any lock door, whether boss gate or key door, since BOSS is a state property
        // and not a separate block.
        return b == FoxBlocks.LOCK_DOOR.get();
    }
}

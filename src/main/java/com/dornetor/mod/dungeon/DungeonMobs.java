/*
 * Populates a generated dungeon with level-scaled monsters, tracks the "key" guardians that must
 * die before the boss room opens, and runs each dungeon's per-tick upkeep. populate runs once per
 * dungeon generation: it picks spawn cells, spawns mobs through spawnOne, spawnSkeleton or
 * spawnVanilla, and seals the boss and treasure doors. Later, tick drives keepInside, watchKeys,
 * the boss bar and the crypt boss's special attacks. Deaths and permanent removals arrive through
 * onDeath and onLeave, which both go to keyMobDied. All bookkeeping lives in static maps keyed by
 * dungeon id or entity UUID, and is shared by every dungeon on the server.
 */
package com.dornetor.mod.dungeon;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.dungeon.atelier.Projets;
import com.dornetor.mod.entity.CustomMobEntity;
import com.dornetor.mod.entity.CustomMobType;
import com.dornetor.mod.entity.MobScaling;
import com.dornetor.mod.entity.MossSentinelEntity;
import com.dornetor.mod.entity.cuboss.CubossBase;
import com.dornetor.mod.faille.LockDoorBlock;
import com.dornetor.mod.faille.LockDoorBlockEntity;
import com.dornetor.mod.loot.Butin;
import com.dornetor.mod.network.BossBarPacket;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Population et affrontement des donjons procéduraux.
 *
 * Chaque salle reçoit des monstres selon le réglage de son thème et sa profondeur
 * (niveau croissant de l'entrée vers le boss). Les « gardiens » des salles situées avant
 * le boss ferment sa porte : tant qu'il en reste, la salle du boss reste barrée. La mort
 * du boss ouvre la grille de la salle du trésor.
 *
 * Tout gardien mort repasse par {@link #keyMobDied}.
 */
public final class DungeonMobs {

    /**
     * Every dungeon mob gets this prefix followed by its dungeon id, for example "donjon_mob_12".
     * onDeath, onLeave and keepInside parse or match this tag to find the owning dungeon, and a
     * suffix that is not a number is ignored.
     */
    public static final String TAG = "donjon_mob_";

    // Multiplicateurs de PV et de dégâts des squelettes de donjon, réglables sans recompiler.
    public static double skeletonHealth = 1.5;
    /**
     * Both multipliers are read only by spawnSkeleton, so they affect custom mobs and not vanilla
     * ones. The three boss variants overwrite the max health afterwards, so skeletonHealth has no
     * effect on a boss's final health.
     */
    public static double skeletonDamage = 1.0;

    /**
     * Only these two theme strings are refused. Any other theme, including ones with no vanilla
     * pool, is populated and ticked.
     */
    public static boolean supported(String theme) {
        // Ces thèmes ne sont pas peuplés.
        return !theme.equals("ruines") && !theme.equals("arbre");
    }

    /** Boss vivant par donjon (en mémoire seulement). */
    private static final Map<Integer, UUID> bosses = new HashMap<>();

    /** Boîte de la salle du boss, par donjon. */
    private static final Map<Integer, BoundingBox> bossRooms = new HashMap<>();
    /** Prochain tir spécial du boss (tick). */
    private static final Map<Integer, Long> nextSpecial = new HashMap<>();
    /** Sol qui se fend sous un joueur : donjon, position, tick de l'impact. */
    private record Eruption(int dungeon, Vec3 pos, long at) {}
    /**
     * One list holds the pending eruptions of every dungeon, so readers filter by dungeon id. Each
     * entry is resolved and removed once game time reaches its tick.
     */
    private static final List<Eruption> eruptions = new ArrayList<>();
    /** Boss ayant déjà réclamé ses renforts (une fois sous 25 % de vie chacun). */
    private static final Set<UUID> reinforced = new HashSet<>();

    /** Monstres vanilla tirés par thème. */
    private static final Map<String, EntityType<? extends Mob>[]> VANILLA_POOLS = new HashMap<>();

    /** Nom du boss par thème (aussi affiché sur la barre). */
    private static String bossName(String theme) {
        // These names are shown on the boss bar and on the non-crypt, non-catacomb bosses.
        // Unlisted themes fall back on the Projets.isMaisonKey check to choose between the two
        // default names.
        return switch (theme) {
            case "manoir" -> "Maître du manoir";
            case "catacombes" -> "Roi desséché";
            case "mine" -> "Contremaître mort-vivant";
            case "temple" -> "Gardien des sables";
            case "fort" -> "Capitaine de la garnison";
            case "crystal" -> "Vagabond de cristal";
            default -> Projets.isMaisonKey(theme) ? "Gardien du donjon" : "Seigneur de la crypte";
        };
    }

    /** Enregistre le pool vanilla d'un thème. */
    private static void pool(String theme, EntityType<? extends Mob>... types) {
        // The array is stored as passed, so a repeated type acts as a weight. In the crypt pool,
        // for example, zombies are picked 2 times in 6.
        VANILLA_POOLS.put(theme, types);
    }
    static {
        // Manoir and catacombes have no pool here. Any lookup for them, or for another unlisted
        // theme, falls back to the crypt pool.
        pool("crypt", EntityType.ZOMBIE, EntityType.ZOMBIE, EntityType.SKELETON, EntityType.SKELETON, EntityType.SPIDER, EntityType.WITCH);
        pool("mine", EntityType.ZOMBIE, EntityType.SKELETON, EntityType.CAVE_SPIDER, EntityType.CAVE_SPIDER, EntityType.CREEPER, EntityType.SILVERFISH);
        pool("temple", EntityType.HUSK, EntityType.HUSK, EntityType.SKELETON, EntityType.WITCH, EntityType.SILVERFISH, EntityType.SPIDER);
        pool("fort", EntityType.ZOMBIE, EntityType.SKELETON, EntityType.PILLAGER, EntityType.PILLAGER, EntityType.VINDICATOR, EntityType.SPIDER);
        pool("crystal", EntityType.SKELETON, EntityType.STRAY, EntityType.STRAY, EntityType.SPIDER, EntityType.ENDERMAN, EntityType.CREEPER);
        // le manoir et les catacombes ont leur propre tirage (dans spawnOne)
    }

    /**
     * Uniform pick over the theme's array, with repeats counting as extra weight. This is also how
     * non-crypt boss guards are chosen, so a manoir boss's guards come from the crypt pool.
     */
    private static EntityType<? extends Mob> vanillaFor(String theme, RandomSource rnd) {
        // Any theme without its own pool, such as manoir or catacombes, uses the crypt pool.
        EntityType<? extends Mob>[] pool = VANILLA_POOLS.getOrDefault(theme, VANILLA_POOLS.get("crypt"));
        return pool[rnd.nextInt(pool.length)];
    }

    /**
     * Runs once per generation of a dungeon and resets its key list and both seal lists first. The
     * overall order is: spawn cells restricted to the walkable path from the entrance,
     * room-by-room spawning, and finally sealing the boss door if guardians exist and each
     * treasure room if a boss room exists.
     */
    public static void populate(ServerLevel level, NaturalDungeons.Dungeon dg, List<DungeonAssembler.Placed> rooms) {
        // Forgets the previous boss UUID even for themes that are skipped below, so bossAlive and
        // tick never follow a mob from an earlier generation.
        bosses.remove(dg.id);
        // An unsupported theme or an empty room list leaves keyMobs and the seal lists untouched.
        if (!supported(dg.theme) || rooms.isEmpty()) return;
        // Seeding from the dungeon seed and its generation makes the spot shuffle, the mob choices
        // and elite rolls repeatable for a given generation, while each regeneration draws
        // differently.
        RandomSource rnd = RandomSource.create(dg.seed * 31L + dg.generation);

        // Réglage éditable du thème : s'il fixe des mobs/effectifs, ils remplacent le
        // tirage codé plus bas.
        DungeonTheme.Settings base = DungeonTheme.get(level.getServer(), dg.theme) instanceof DungeonTheme t
                && t.extra() != null ? t.extra().settings() : null;

        // profondeur maximale : sert à graduer le niveau des mobs (de l'entrée au boss)
        int maxDepth = 1;
        // The floor of 1 keeps the depth ratio below from dividing by zero when every room has
        // depth 0.
        for (DungeonAssembler.Placed p : rooms) maxDepth = Math.max(maxDepth, p.depth());
        // salle du boss, s'il y en a une
        DungeonAssembler.Placed boss = rooms.stream()
                .filter(r -> r.def().kind().equals("boss")).findFirst().orElse(null);
        // The previous generation's guardian UUIDs and gate positions are dropped, so keyMobDied
        // and openTreasure only act on what this pass creates.
        dg.keyMobs.clear(); dg.bossSeal.clear(); dg.treasureSeal.clear();
        int n = 0;

        // Parcours à pied (DungeonReach) depuis les portes de la première salle : les
        // emplacements hors de ce parcours sont écartés, sauf si le parcours est trop court
        // pour être fiable.
        java.util.List<BoundingBox> boxes = new java.util.ArrayList<>();
        // Boxes are inflated by one block so the walk can pass through door cells on the room
        // walls.
        for (DungeonAssembler.Placed p : rooms) boxes.add(p.box().inflatedBy(1));
        java.util.List<BlockPos> starts = new java.util.ArrayList<>();
        // Every door of the first room seeds the walk twice: once at the door cell and once one
        // step back toward the inside, so the search starts in open space even when the doorway
        // itself is awkward.
        for (Map.Entry<BlockPos, Direction> d : DungeonAssembler.doorCells(rooms.get(0))) {
            starts.add(d.getKey()); // palier de la porte...
            // The inner cell is one step opposite to the door's outward direction.
            starts.add(d.getKey().relative(d.getValue().getOpposite())); // ...et intérieur de la salle
        }
        // The result is a set of packed BlockPos longs, tested below with asLong().
        var reach = DungeonReach.reachable(level, boxes, starts);
        // A walk of fewer than 64 cells is treated as unreliable, and then no spawn cell is
        // discarded for being off the path.
        boolean useReach = reach.size() >= 64;
        int shut = 0;

        // Each room is handled independently: arena skip, settings choice, level, key status, then
        // either hand-placed marks or random floor cells.
        for (DungeonAssembler.Placed p : rooms) {
            String kind = p.def().kind();
            // l'arène n'est pas peuplée ici (DungeonEvents)
            if (DungeonEvents.isArena(level.getServer(), "d" + dg.id, p.box())) continue;
            // réglage de la salle, ou celui du thème à défaut
            DungeonTheme.Settings cfg = p.def().cfg() != null ? p.def().cfg() : base;
            // salle posée à la main avec des marques de mobs : on suit ces marques
            boolean marks = p.def().hand() && p.def().mobs().stream().anyMatch(m -> m[3] <= 2);
            // Plain entrance rooms get no monsters. Manoir entrances, and entrances with hand
            // marks, still go through.
            if (kind.equals("entrance") && !p.def().id().startsWith("manoir") && !marks) continue;
            // The level grows linearly from 1 at depth 0 to lvlMax at the deepest room, rounded.
            // With lvlMax 5, depth 2 and maxDepth 4: 1 + round(4 × 2 / 4) = 3.
            int lvl = 1 + Math.round((dg.lvlMax - 1f) * p.depth() / maxDepth);
            // les monstres des salles avant le boss (ni la sienne, ni derrière elle) sont
            // des gardiens clés
            boolean key = boss == null || p != boss && !p.behind(boss);
            // Mark rows are {x, y, z, kind} in room-local coordinates. Kinds 0 to 2 are handled
            // here, and higher kinds are left for other code.
            if (marks) {
                List<BlockPos> bossSpots = new ArrayList<>();
                for (int[] m : p.def().mobs()) {
                    // Rows with a kind above 2 belong to other features and never spawn a monster
                    // here.
                    if (m[3] > 2) continue;
                    BlockPos at = p.world(m[0], m[1], m[2]);
                    if (kind.equals("boss")) { // dans la salle du boss, la marque 2 place le boss, les autres sa garde
                        // In the boss room, kind 2 is inserted at the front of the list. spawnBoss
                        // still picks its centre by distance to the average position, so list
                        // order only affects which spots the guards get.
                        if (m[3] == 2) bossSpots.add(0, at); else bossSpots.add(at);
                        continue;
                    }
                    // Only key guardians are dropped when their mark lies off the walking path, so
                    // every guardian counted for the boss door can be walked to. Non-key marked
                    // mobs spawn regardless.
                    if (key && !reach.isEmpty() && useReach && !reach.contains(at.asLong())) { shut++; continue; }
                    // Kind 0 forces a normal mob and kinds 1 and 2 force an elite, through
                    // spawnOne's force argument.
                    n += spawnOne(level, dg, at, kind, lvl, rnd, key, m[3] >= 1 ? 1 : 0, cfg);
                }
                // The box is recorded before spawning so tick and keepInside can confine the boss
                // to it.
                if (kind.equals("boss") && !bossSpots.isEmpty()) { bossRooms.put(dg.id, p.box()); n += spawnBoss(level, dg, bossSpots, rnd); }
                continue;
            }
            // The manoir flag makes floorSpots skip stair and slab tops and high roof cells, which
            // suits building interiors.
            List<BlockPos> spots = floorSpots(level, p.box(), rnd, dg.theme.equals("manoir"));
            // Unlike the marked path, this filter applies to every room and not just key ones.
            // Each discarded cell is counted in shut for the log.
            if (useReach) { // on écarte les cases hors du parcours à pied
                int before = spots.size();
                spots.removeIf(s -> !reach.contains(s.asLong()));
                shut += before - spots.size();
            }
            // A room with no usable floor spawns nothing, and a boss room in that state registers
            // no boss.
            if (spots.isEmpty()) continue;
            int k = 0;
            switch (kind) {
                // The boss room is recorded here before spawning. The continue inside the arrow
                // case moves on to the next room, so the spawn loop after the switch is skipped.
                case "boss" -> {
                    bossRooms.put(dg.id, p.box());
                    n += spawnBoss(level, dg, spots, rnd);
                    continue;
                }
                case "corridor" -> {
                    // corridorPct is a percentage. A value of 40 gives a 0.4 chance of 1 or 2
                    // mobs, and with no settings the chance is 0.6.
                    if (rnd.nextFloat() < (cfg != null ? cfg.corridorPct() / 100f : 0.6f)) k = 1 + rnd.nextInt(2);
                }
                // salle d'escaliers : parfois un monstre au passage
                case "stairs" -> {
                    // The same percentage setting as corridors, but at most one mob, with a 0.5
                    // default chance.
                    if (rnd.nextFloat() < (cfg != null ? cfg.corridorPct() / 100f : 0.5f)) k = 1;
                }
                // trésor : gardé seulement quand le donjon n'a pas de boss
                case "treasure" -> k = boss != null ? 0 : 3;
                // salle des portes : trois monstres
                case "gate" -> k = 3;
                // le seuil du manoir est peuplé en nombre
                case "entrance" -> k = p.def().id().startsWith("manoir") ? 26 + rnd.nextInt(6) : 0;
                // A uniform count from min to max inclusive: min 2 and max 4 gives 2 + nextInt(3),
                // so 2 to 4. If max is below min, the bound is clamped to 1 and the count is
                // always min. With no settings it is 2 to 4.
                default -> k = cfg != null ? cfg.min() + rnd.nextInt(Math.max(1, cfg.max() - cfg.min() + 1)) : 2 + rnd.nextInt(3);
            }
            // The spots are already shuffled, so the first k are a random sample, and k is capped
            // by how many spots exist.
            for (int i = 0; i < k && i < spots.size(); i++) {
                n += spawnOne(level, dg, spots.get(i), kind, lvl, rnd, key, -1, cfg);
            }
        }
        // The "1-5" range in this message is fixed text and is not computed from lvlMax.
        LogUtils.getLogger().info("[Donjons] #{} : {} monstres posés (niv. 1-5), {} à tuer avant le boss ; parcours à pied {} cases{}, {} emplacements enfermés écartés",
                dg.id, n, dg.keyMobs.size(), reach.size(),
                useReach ? "" : " (trop peu : ignoré)", shut);
        // Tant que des gardiens vivent, la salle du boss est barrée.
        if (boss != null && !dg.keyMobs.isEmpty()) sealBossRoom(level, dg, boss);
        // les salles du trésor restent fermées jusqu'à la mort du boss
        if (boss != null && bosses.containsKey(dg.id)) for (DungeonAssembler.Placed p : rooms) if (p.def().kind().equals("treasure")) sealTreasureRoom(level, dg, p);
    }

    /**
     * Un monstre au sort selon le thème — ou selon le réglage de la salle/du thème s'il
     * y en a un (mobs imposés, tirage pondéré).
     *
     * @param force -1 = chance normale d'élite, 0 = jamais élite, 1 = toujours élite
     */
    private static int spawnOne(ServerLevel level, NaturalDungeons.Dungeon dg, BlockPos at, String kind,
                                int lvl, RandomSource rnd, boolean key, int force, @Nullable DungeonTheme.Settings cfg) {
        // Returns 1 when a mob was actually spawned and 0 otherwise, so populate's total counts
        // real spawns.
        int n = 0;
        // Configured mob lists take over from the hard-coded draw. An elite roll in manoir or
        // catacombes still falls through to that draw, so those themes keep their custom elites.
        if (cfg != null && !cfg.mobs().isEmpty()) {
            // Forcing overrides the configured elite percentage: force 1 is always elite, force 0
            // never, and -1 rolls against elitePct out of 100.
            boolean elite = force == 1 || (force == -1 && rnd.nextInt(100) < cfg.elitePct());
            // le manoir et les catacombes gardent leurs propres élites, tirées plus bas
            boolean themed = elite && (dg.theme.equals("manoir") || dg.theme.equals("catacombes"));
            // A themed elite skips the configured list, and force is set to 1 so the coded draw
            // below lands in its elite band.
            if (!themed) {
                int total = 0;
                // Weights below 1 count as 1, so every listed entry can still be chosen.
                for (DungeonTheme.MobEntry m : cfg.mobs()) total += Math.max(1, m.weight());
                // Cumulative-weight draw. With weights 3 and 1 the total is 4: pick 0 to 2 takes
                // the first entry, and pick 3 goes to 0 after the first subtraction and to -1 on
                // the second, which takes the second entry.
                int pick = rnd.nextInt(Math.max(1, total));
                DungeonTheme.MobEntry chosen = cfg.mobs().get(0);
                // chosen starts at the first entry and the loop breaks as soon as the running pick
                // goes negative.
                for (DungeonTheme.MobEntry m : cfg.mobs()) { pick -= Math.max(1, m.weight()); if (pick < 0) { chosen = m; break; } }
                // tryParse returns null for a malformed id, and an unknown id yields an empty
                // Optional. In both cases spawning falls through to the coded draw.
                ResourceLocation rl = ResourceLocation.tryParse(chosen.type());
                EntityType<?> type = rl == null ? null : BuiltInRegistries.ENTITY_TYPE
                        .getOptional(rl).orElse(null);
                if (type != null) {
                    try {
                        @SuppressWarnings("unchecked") EntityType<? extends Mob> mt = (EntityType<? extends Mob>) type;
                        // A configured elite is the chosen vanilla type spawned two levels higher,
                        // not a custom elite mob.
                        return key(dg, spawnVanilla(level, dg, at, mt, elite ? lvl + 2 : lvl, rnd), key);
                    } catch (ClassCastException ignored) {
                        // type imposé qui n'est pas un Mob : repli sur le tirage codé
                    }
                }
            }
            else force = 1; // élites du thème : on passe au tirage codé
        }
        // tirage codé par thème
        float roll = force == 1 ? rnd.nextFloat() * 0.29f
                : (force == 0 ? 0.30f + rnd.nextFloat() * 0.69f : rnd.nextFloat());
        // The roll bands set above decide the class. force 1 gives [0, 0.29), always below 0.30,
        // so always elite. force 0 gives [0.30, 0.99), never elite. force -1 gives [0, 1), so
        // about a 30 % elite chance in these two themes.
        switch (dg.theme) {
            case "manoir" -> {
                // élites pillards (ravageur seulement en hall assez vaste), sinon illageois vanilla
                if (roll < 0.30f) {
                    // Outside halls, or on the 85 % roll in a hall, this is a uniform pick over
                    // PILLARD_ELITES, where pillagers and vindicators each take 2 of 6 slots.
                    CustomMobType et = pickElite(kind, rnd, PILLARD_ELITES, CustomMobType.ELITE_RAVAGER);
                    // A ravager needs a fully clear 5 × 5 × 5 volume at the spot, otherwise an
                    // elite vindicator takes its place.
                    if (et == CustomMobType.ELITE_RAVAGER && !roomy(level, at, 2, 5)) et = CustomMobType.ELITE_VINDICATOR;
                    n += key(dg, spawnSkeleton(level, dg, at, et, lvl, rnd, true), key);
                } else n += key(dg, spawnVanilla(level, dg, at,
                        roll < 0.65f ? EntityType.PILLAGER : roll < 0.92f ? EntityType.VINDICATOR : EntityType.EVOKER, lvl, rnd), key);
            }
            case "catacombes" -> {
                // Catacomb elites never include a large variant. Non-elite rolls split into zombie
                // below 0.55, skeleton below 0.75, husk below 0.88, and stray otherwise.
                if (roll < 0.30f) n += key(dg, spawnSkeleton(level, dg, at, pickElite(kind, rnd, MORTS_VIVANTS_ELITES, null), lvl, rnd, true), key);
                else n += key(dg, spawnVanilla(level, dg, at,
                        roll < 0.55f ? EntityType.ZOMBIE : roll < 0.75f ? EntityType.SKELETON : roll < 0.88f ? EntityType.HUSK : EntityType.STRAY, lvl, rnd), key);
            }
            // Every other theme ignores the roll value and draws uniformly from its vanilla pool,
            // so force has no effect there.
            default -> n += key(dg, spawnVanilla(level, dg, at, vanillaFor(dg.theme, rnd), lvl, rnd), key);
        }
        return n;
    }

    /** Grille de la salle du trésor, fermée jusqu'à la mort du boss. */
    private static void sealTreasureRoom(ServerLevel level, NaturalDungeons.Dungeon dg, DungeonAssembler.Placed tre) {
        // The gate sits in the treasure room's doorway toward its parent room, so a room without a
        // parent gets no gate.
        if (tre.parent() == null) return;
        for (DungeonTheme.Door dd : tre.def().doors()) {
            BlockPos l = DungeonAssembler.doorLocal(tre.def(), dd);
            BlockPos cell = tre.world(l.getX(), l.getY(), l.getZ());
            Direction out = tre.rot().rotate(dd.side());
            // Skips vertical doors and doors whose outside neighbour is not in the parent's box.
            // Only the doorway leading back toward the parent qualifies.
            if (out.getAxis().isVertical() || !tre.parent().box().isInside(cell.relative(out))) continue;
            // If the first qualifying door cell is occupied, the method gives up entirely rather
            // than trying another door.
            if (!level.getBlockState(cell).isAir()) return;
            // The state is built open and then closed through LockDoorBlock.close, so the closing
            // logic runs the same way it does for a normal close.
            BlockState st = FoxBlocks.LOCK_DOOR.get().defaultBlockState()
                    .setValue(LockDoorBlock.FACING, out)
                    .setValue(LockDoorBlock.SIZE, gateSize(dg, dd))
                    .setValue(LockDoorBlock.BOSS, true)
                    .setValue(LockDoorBlock.OPEN, true); // posée ouverte, puis fermée par close()
            // Flag 3 both notifies neighbours and sends the change to clients.
            level.setBlock(cell, st, 3);
            if (level.getBlockEntity(cell) instanceof LockDoorBlockEntity be) {
                be.setStyle(dg.theme.equals("temple") || dg.theme.equals("crystal") ? "copper"
                        : dg.theme.equals("mine") ? "moss" : "iron");
                // Unlike the boss gate, the treasure gate is marked non-solid.
                be.setUnlocked(false); be.setSolid(false);
            }
            // close runs after the block entity has been configured, so it acts on the chosen
            // style and flags.
            LockDoorBlock.close(level, cell, st);
            // The stored immutable positions are the only record openTreasure uses to find the
            // gate again.
            dg.treasureSeal.add(cell.immutable());
            LogUtils.getLogger().info("[Donjons] #{} : grille du trésor fermée en {}", dg.id, cell.toShortString());
            return;
        }
    }

    /**
     * La grille d'une porte se choisit à sa LARGEUR × HAUTEUR :
     *   1 × 2 → poterne, 3 × 4 → simple, 5 × 6 → double.
     * Toute autre taille prend la 3 × 4 par défaut (avec un avertissement).
     */
    static int gateSize(NaturalDungeons.Dungeon dg, DungeonTheme.Door d) {
        // Exact dimension matches only: a 1 × 2 door gives size 1, a 5 × 6 door gives 2, and
        // everything else gives 0.
        if (d.w() == 1 && d.h() == 2) return 1; // poterne
        if (d.w() == 5 && d.h() == 6) return 2; // double
        // A 3 × 4 door returns 0 silently. Any other size, for example 2 × 3, also returns 0 but
        // logs a warning.
        if (d.w() != 3 || d.h() != 4)
            LogUtils.getLogger().warn("[Donjons] #{} : porte {} × {} sans grille de sa taille "
                    + "(1 × 2, 3 × 4, 5 × 6) : grille 3 × 4", dg.id, d.w(), d.h());
        return 0;                               // simple = 3 × 4
    }

    /** Ouvre les grilles du trésor (à la mort du boss). */
    private static void openTreasure(ServerLevel level, NaturalDungeons.Dungeon dg) {
        // An empty list means there was no boss, the gate was already opened, or no gate could be
        // placed, and in all these cases no message is sent.
        if (dg.treasureSeal.isEmpty()) return;
        for (BlockPos c : dg.treasureSeal) {
            BlockState st = level.getBlockState(c);
            // Only a closed lock-door block is opened. A cell that has since changed into another
            // block is left alone.
            if (st.is(FoxBlocks.LOCK_DOOR.get()) && !st.getValue(LockDoorBlock.OPEN)) LockDoorBlock.open(level, c, st);
        }
        // Clearing the list makes a second call a no-op, and markDirty asks for the changed
        // dungeon data to be saved.
        dg.treasureSeal.clear();
        NaturalDungeons.markDirty(level.getServer());
        for (ServerPlayer sp : level.players()) {
            // The message reaches only players within four blocks of the dungeon bounds.
            if (dg.bounds != null && dg.bounds.inflatedBy(4).isInside(sp.blockPosition()))
                sp.displayClientMessage(Component.literal("La grille de la salle du trésor se lève !")
                        .withStyle(ChatFormatting.GOLD), true);
        }
    }

    /** Note un gardien clé à tuer pour la porte du boss (renvoie 1 si effectivement posé). */
    private static int key(NaturalDungeons.Dungeon dg, @Nullable Mob m, boolean key) {
        // A failed spawn counts as zero and is never registered, so keyMobs only holds mobs that
        // really exist.
        if (m == null) return 0;
        // Non-key mobs still count toward the total but never gate the boss door.
        if (key) dg.keyMobs.add(m.getUUID());
        return 1;
    }

    /**
     * Ferme d'une grille la première porte de la salle du boss qui donne sur sa salle
     * parente. Elle s'ouvre quand le dernier gardien tombe (keyMobDied).
     */
    private static void sealBossRoom(ServerLevel level, NaturalDungeons.Dungeon dg, DungeonAssembler.Placed boss) {
        // No parent means there is no doorway to gate. The keys are still tracked, but no door is
        // ever sealed.
        if (boss.parent() == null) return;
        for (DungeonTheme.Door dd : boss.def().doors()) {
            BlockPos l = DungeonAssembler.doorLocal(boss.def(), dd);
            BlockPos cell = boss.world(l.getX(), l.getY(), l.getZ());
            Direction out = boss.rot().rotate(dd.side());
            // Same doorway rule as the treasure gate: a horizontal side whose outer neighbour lies
            // in the parent room's box.
            if (out.getAxis().isVertical() || !boss.parent().box().isInside(cell.relative(out))) continue;
            // Only the first qualifying door is tried. If it is blocked, the boss room stays open
            // from the start.
            if (!level.getBlockState(cell).isAir()) return; // passage déjà occupé : pas de grille
            BlockState st = FoxBlocks.LOCK_DOOR.get().defaultBlockState()
                    .setValue(LockDoorBlock.FACING, out)
                    .setValue(LockDoorBlock.SIZE, gateSize(dg, dd))
                    .setValue(LockDoorBlock.BOSS, true)
                    .setValue(LockDoorBlock.OPEN, true); // posée ouverte, puis fermée par close()
            level.setBlock(cell, st, 3);
            if (level.getBlockEntity(cell) instanceof LockDoorBlockEntity be) {
                be.setStyle(dg.theme.equals("temple") || dg.theme.equals("crystal") ? "copper"
                        : dg.theme.equals("mine") ? "moss" : "iron");
                be.setUnlocked(false);
                // The boss gate is flagged solid, while the treasure gate is not.
                be.setSolid(true); // porte de la salle du boss : solide
            }
            LockDoorBlock.close(level, cell, st);
            // keyMobDied opens exactly these positions once the last guardian dies.
            dg.bossSeal.add(cell.immutable());
            LogUtils.getLogger().info("[Donjons] #{} : porte du boss fermée en {}", dg.id, cell.toShortString());
            return;
        }
    }

    /** Un gardien clé est tombé ; ouvre la porte du boss quand tous sont morts. */
    private static void keyMobDied(ServerLevel level, NaturalDungeons.Dungeon dg, UUID id) {
        // remove returning false makes the method idempotent. A guardian reported by both onDeath
        // and onLeave, or already dropped by watchKeys, is processed only once.
        if (!dg.keyMobs.remove(id)) return;
        // Every counted kill restarts the timers that watchKeys and unreachable measure from.
        lastKill.put(dg.id, (long) level.getServer().getTickCount());
        // Drops any pending "not found" streak for this UUID.
        missing.remove(id);
        NaturalDungeons.markDirty(level.getServer());
        // The door opens only when the count reaches zero. Until then each kill just updates the
        // count and the timer.
        if (!dg.keyMobs.isEmpty()) return;
        for (BlockPos c : dg.bossSeal) {
            BlockState st = level.getBlockState(c);
            // Only currently closed lock doors are opened, so a gate already opened some other way
            // is not toggled again.
            if (st.is(FoxBlocks.LOCK_DOOR.get()) && !st.getValue(LockDoorBlock.OPEN)) LockDoorBlock.open(level, c, st);
        }
        dg.bossSeal.clear();
        for (ServerPlayer sp : level.players()) {
            if (dg.bounds != null && dg.bounds.inflatedBy(4).isInside(sp.blockPosition()))
                sp.displayClientMessage(Component.literal("Tous les gardiens sont tombés : la salle du boss s'ouvre !")
                        .withStyle(ChatFormatting.GOLD), true);
        }
    }

    /** Tick serveur du dernier gardien tué (ou de l'arrivée d'un joueur), par donjon. */
    private static final Map<Integer, Long> lastKill = new HashMap<>();
    /** Nombre de contrôles consécutifs où le gardien est introuvable, par entité. */
    private static final Map<UUID, Integer> missing = new HashMap<>();
    /** Donjons dont les derniers gardiens sont révélés. */
    private static final Set<Integer> revealed = new HashSet<>();
    /** Contrôles « introuvable » d'affilée avant de retirer un gardien du compte. */
    private static final int REVEAL_LEFT = 3;
    /** Délai en ticks sans gardien tué avant de révéler les derniers (~90 s). */
    private static final int REVEAL_AFTER = 20 * 90;

    /** Vrai si les derniers gardiens de ce donjon sont révélés. */
    public static boolean revealed(NaturalDungeons.Dungeon dg) { return revealed.contains(dg.id); }

    /**
     * `EntityLeaveLevelEvent` se déclenche aussi quand une entité change de dimension ou
     * est déchargée : on ne retient que les retraits **définitifs** (`shouldDestroy()`).
     * Complète `LivingDeathEvent` pour les gardiens retirés sans mourir.
     */
    public static void onLeave(EntityLeaveLevelEvent e) {
        // Client-side levels are ignored, and only Mob entities can be dungeon mobs.
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        if (!(e.getEntity() instanceof Mob m)) return;
        Entity.RemovalReason r = m.getRemovalReason();
        // A null reason means the entity was not actually removed. Unloading and dimension changes
        // have reasons that do not destroy the entity, and they are ignored.
        if (r == null || !r.shouldDestroy()) return; // encore en vie, ou simple déchargement
        // A mob can carry several dungeon tags, and each one is resolved separately.
        for (String t : m.getTags()) {
            if (!t.startsWith(TAG)) continue;
            try {
                NaturalDungeons.Dungeon dg = NaturalDungeons.get(level.getServer(), Integer.parseInt(t.substring(TAG.length())));
                // An unknown dungeon id returns null from NaturalDungeons.get and is skipped.
                if (dg != null) keyMobDied(level, dg, m.getUUID());
            } catch (NumberFormatException ignored) {}
        }
    }

    /**
     * Suivi des gardiens clés tant qu'un joueur est dans le donjon : retire ceux qu'on ne
     * trouve plus ou qu'on ne peut plus atteindre, et fait briller les derniers quand le
     * combat stagne.
     */
    private static void watchKeys(ServerLevel level, NaturalDungeons.Dungeon dg) {
        // Uses the server tick counter, the same clock stored in lastKill by keyMobDied, so the
        // differences below are consistent.
        long now = level.getServer().getTickCount();
        // Runs once per 20 ticks. The 200-tick check further down divides evenly, so it fires on
        // one of these passes.
        if (now % 20 != 0) return; // ~1×/s
        boolean someone = false;
        // Tracking is active only for an OPEN dungeon that still has guardians and a non-spectator
        // player within two blocks of its bounds.
        if (dg.state.equals("OPEN") && !dg.keyMobs.isEmpty())
            for (ServerPlayer sp : level.players()) {
                if (!sp.isSpectator() && dg.bounds.inflatedBy(2).isInside(sp.blockPosition())) { someone = true; break; }
            }
        // When nobody is inside, both the stall timer and the reveal reset, so the 90 s delay
        // restarts from the next arrival.
        if (!someone) {
            lastKill.remove(dg.id); // personne dedans : on oublie le chrono...
            revealed.remove(dg.id); // ...et on re-cache les gardiens
            return;
        }
        // The first active pass starts the stall timer at the player's arrival rather than at the
        // last kill.
        lastKill.putIfAbsent(dg.id, now);

        // toutes les ~10 s : un gardien introuvable 3 contrôles d'affilée sort du compte,
        // puis on cherche ceux qui sont hors d'atteinte
        if (now % 200 == 0) {
            // Iterates over a copy because keyMobDied removes entries from keyMobs during the
            // loop.
            for (UUID u : List.copyOf(dg.keyMobs)) {
                Entity en = level.getEntity(u);
                if (en == null || !en.isAlive()) {
                    // The counter only grows on consecutive checks, because a sighting removes it.
                    // With REVEAL_LEFT at 3 and checks every 200 ticks, a guardian is dropped
                    // after about 30 s of being absent.
                    if (missing.merge(u, 1, Integer::sum) >= REVEAL_LEFT) {
                        LogUtils.getLogger().info("[Donjons] #{} : gardien {} introuvable, retiré du compteur", dg.id, u);
                        keyMobDied(level, dg, u);
                    }
                } else missing.remove(u);
            }
            // Once the list is empty the boss door has already been opened by keyMobDied, so the
            // reveal state is cleared and nothing more is done.
            if (dg.keyMobs.isEmpty()) { revealed.remove(dg.id); return; }
            // Runs after the missing-mob cleanup so that only guardians that still exist are
            // tested for reachability.
            unreachable(level, dg, now);
            if (dg.keyMobs.isEmpty()) { revealed.remove(dg.id); return; }
        }

        // quand il ne reste que 3 gardiens ou moins et qu'aucun n'est tombé depuis ~90 s, on
        // les révèle (surbrillance rafraîchie à chaque passage).
        if (!revealed.contains(dg.id)) {
            // The reveal waits until three or fewer guardians remain.
            if (dg.keyMobs.size() > 3) return;
            // lastKill is present here because putIfAbsent ran earlier. REVEAL_AFTER is 1800
            // ticks, so the reveal waits about 90 s since the last kill or the arrival.
            if (now - lastKill.get(dg.id) < REVEAL_AFTER) return;
            revealed.add(dg.id);
            for (ServerPlayer sp : level.players())
                if (dg.bounds.inflatedBy(4).isInside(sp.blockPosition()))
                    sp.displayClientMessage(Component.literal(dg.keyMobs.size() > 1
                                    ? "Les derniers gardiens se révèlent : ils brillent à travers les murs"
                                    : "Le dernier gardien se révèle : il brille à travers les murs")
                            .withStyle(ChatFormatting.GOLD), true);
        }
        // The 50-tick glow is reapplied every 20 ticks while revealed, so it never lapses between
        // passes.
        for (UUID u : dg.keyMobs) {
            if (level.getEntity(u) instanceof Mob m && m.isAlive())
                m.addEffect(new MobEffectInstance(MobEffects.GLOWING, 50, 0, false, false));
        }
    }

    /** Dernier contrôle d'atteignabilité, par donjon (tick serveur). */
    private static final Map<Integer, Long> reachCheck = new HashMap<>();

    /**
     * Après ~2 min sans gardien tué, calcule le parcours à pied depuis les joueurs présents
     * (au plus une fois par minute) et retire du compte les gardiens vivants qui en sont hors.
     */
    private static void unreachable(ServerLevel level, NaturalDungeons.Dungeon dg, long now) {
        // lastKill is set by watchKeys or keyMobDied, so a null value means no player session is
        // being tracked.
        Long last = lastKill.get(dg.id);
        // 2400 ticks is about 2 minutes with no kill. A dungeon with no room boxes cannot be
        // walked, so the check is skipped.
        if (last == null || now - last < 2400 || dg.boxes.isEmpty()) return; // ~2 min sans progrès
        // Without an entry the last check counts as tick 0, so the first check can happen as soon
        // as the 2-minute condition holds. Later checks are at least 1200 ticks (about 1 min)
        // apart.
        if (now - reachCheck.getOrDefault(dg.id, 0L) < 1200) return; // ~1 min entre deux contrôles
        reachCheck.put(dg.id, now);
        List<BlockPos> starts = new ArrayList<>();
        for (ServerPlayer sp : level.players())
            if (!sp.isSpectator() && dg.bounds.inflatedBy(2).isInside(sp.blockPosition())) starts.add(sp.blockPosition());
        if (starts.isEmpty()) return;
        List<BoundingBox> boxes = new ArrayList<>();
        // Inflated by one block, like in populate, so door cells on the walls are part of the
        // walk.
        for (BoundingBox b : dg.boxes) boxes.add(b.inflatedBy(1));
        // The walk starts from every non-spectator player inside the dungeon, so a guardian
        // reachable by any one of them still counts.
        LongOpenHashSet reach = DungeonReach.reachable(level, boxes, starts);
        // The same 64-cell reliability floor as in populate. A short walk removes nobody.
        if (reach.size() < 64) return; // parcours trop court pour être fiable
        int gone = 0;
        for (UUID u : List.copyOf(dg.keyMobs)) {
            // Only guardians that are loaded and alive are tested. Missing ones are handled by the
            // streak counter in watchKeys instead.
            if (level.getEntity(u) instanceof Mob m && m.isAlive() && !DungeonReach.near(reach, m.blockPosition())) {
                LogUtils.getLogger().info("[Donjons] #{} : gardien {} hors d'atteinte en {}, ne compte plus",
                        dg.id, u, m.blockPosition().toShortString());
                gone++;
                keyMobDied(level, dg, u);
            }
        }
        // No message is sent when the removals empty the list, because keyMobDied already
        // announced the door opening.
        if (gone > 0 && !dg.keyMobs.isEmpty())
            for (ServerPlayer sp : level.players())
                if (dg.bounds.inflatedBy(4).isInside(sp.blockPosition()))
                    sp.displayClientMessage(Component.literal(gone > 1
                                    ? gone + " gardiens hors d'atteinte ne comptent plus"
                                    : "Un gardien hors d'atteinte ne compte plus")
                            .withStyle(ChatFormatting.GOLD), true);
    }

    /**
     * True only if the UUID recorded by spawnBoss resolves to a loaded, living entity in this
     * level. An unloaded boss reads as not alive.
     */
    public static boolean bossAlive(ServerLevel level, NaturalDungeons.Dungeon dg) {
        UUID id = bosses.get(dg.id);
        return id != null && level.getEntity(id) instanceof LivingEntity le && le.isAlive();
    }

    // --- Élites par thème --------------------------------------------------------

    private static final CustomMobType[] PILLARD_ELITES = {
            CustomMobType.ELITE_PILLAGER, CustomMobType.ELITE_PILLAGER,
            CustomMobType.ELITE_VINDICATOR, CustomMobType.ELITE_VINDICATOR,
            CustomMobType.ELITE_EVOKER, CustomMobType.ELITE_ILLUSIONER };

    /**
     * The array is drawn uniformly, and zombies are doubled, so they take 2 of 6 picks.
     */
    private static final CustomMobType[] MORTS_VIVANTS_ELITES = {
            CustomMobType.ELITE_ZOMBIE, CustomMobType.ELITE_ZOMBIE,
            CustomMobType.ELITE_HUSK, CustomMobType.ELITE_STRAY,
            CustomMobType.ELITE_BOGGED, CustomMobType.ELITE_PARCHED };

    /**
     * big replaces the pool pick with a 15 % chance, but only in rooms of kind "hall". A null big
     * always draws from the pool.
     */
    private static CustomMobType pickElite(String kind, RandomSource rnd, CustomMobType[] pool,
                                           @Nullable CustomMobType big) {
        if (big != null && kind.equals("hall") && rnd.nextFloat() < 0.15f) return big;
        return pool[rnd.nextInt(pool.length)];
    }

    /** Pose un monstre vanilla aux stats du niveau donné. */
    private static Mob spawnVanilla(ServerLevel level, NaturalDungeons.Dungeon dg, BlockPos at,
                                    EntityType<? extends Mob> type, int lvl, RandomSource rnd) {
        // create can return null, and the caller's key() then counts it as no spawn.
        Mob m = type.create(level);
        if (m == null) return null;
        m.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, rnd.nextFloat() * 360f, 0f);
        // finalizeSpawn runs before the stat overrides, so the default spawn setup cannot undo the
        // level-based health and damage.
        m.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.STRUCTURE, null);
        // Health is the level value times a ±15 % spread, rounded, with a floor of 4. Mobs without
        // an attack-damage attribute keep their own damage.
        if (m.getAttribute(Attributes.MAX_HEALTH) != null)
            m.getAttribute(Attributes.MAX_HEALTH).setBaseValue(Math.max(4, Math.round(MobScaling.health(lvl, false) * vary(rnd))));
        if (m.getAttribute(Attributes.ATTACK_DAMAGE) != null)
            m.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(Math.max(1, MobScaling.damage(lvl, false)));
        // Resets current health to the new maximum. Without this the mob would keep the health it
        // had before the base value changed.
        m.setHealth(m.getMaxHealth());
        if (m instanceof Zombie z) z.setBaby(false); // jamais de bébé zombie
        // The name carries the " Nv.<level>" suffix that onDeath strips from its announcement. It
        // is set hidden, so it does not float above the mob.
        m.setCustomName(Component.literal(m.getType().getDescription().getString() + " Nv." + lvl));
        m.setCustomNameVisible(false);
        // common runs after the move, so the home position it records is the spawn cell.
        common(m, dg, lvl);
        level.addFreshEntity(m);
        return m;
    }

    private static CustomMobType pickSkeleton(String kind, RandomSource rnd) {
        float r = rnd.nextFloat();
        // Treasure rooms draw only warriors and shield bearers, half each. Elsewhere the
        // cumulative bands give grunt 40 %, archer 20 %, shield bearer 12 %, bandit 12 %, warrior
        // 9 % and mage 7 %.
        if (kind.equals("treasure")) {
            return r < 0.5f ? CustomMobType.SKELETON_WARRIOR : CustomMobType.SKELETON_SHIELD_BEARER;
        }
        if (r < 0.40f) return CustomMobType.SKELETON_GRUNT;
        if (r < 0.60f) return CustomMobType.SKELETON_ARCHER;
        if (r < 0.72f) return CustomMobType.SKELETON_SHIELD_BEARER;
        if (r < 0.84f) return CustomMobType.SKELETON_BANDIT;
        if (r < 0.93f) return CustomMobType.SKELETON_WARRIOR;
        return CustomMobType.SKELETON_MAGE;
    }

    /** Cases libres (sol + 2 de haut) de la salle, une par colonne, mélangées. */
    private static List<BlockPos> floorSpots(ServerLevel level, BoundingBox b, RandomSource rnd, boolean spawns) {
        // The outer shell of the box is skipped on x and z, and y stops two below the top, so the
        // cell and the one above it both fit inside.
        List<BlockPos> out = new ArrayList<>();
        // The scan goes bottom-up per column, so the lowest valid standing cell wins.
        for (int x = b.minX() + 1; x < b.maxX(); x++)
            for (int z = b.minZ() + 1; z < b.maxZ(); z++)
                for (int y = b.minY() + 1; y < b.maxY() - 1; y++) {
                    BlockPos c = new BlockPos(x, y, z);
                    BlockState below = level.getBlockState(c.below());
                    // dans un bâtiment, pas sur une marche ni une dalle : on cherche plus haut
                    if ((!spawns || !(below.getBlock() instanceof StairBlock) && !(below.getBlock() instanceof SlabBlock))
                            && level.getBlockState(c).isAir() && level.getBlockState(c.above()).isAir()
                            && below.isFaceSturdy(level, c.below(), Direction.UP)) {
                        // Keeping one cell per column means a room never gets two mobs stacked in
                        // the same column from this list.
                        out.add(c); break; // UN emplacement par colonne
                    }
                }
        // bâtiment : on écarte les cases à ciel ouvert situées plus de 2 blocs au-dessus de
        // la plus basse d'entre elles (toits)
        if (spawns) {
            // Finds the lowest cell that can see the sky. If there is none, the threshold is
            // MAX_VALUE and nothing is removed.
            int minSky = out.stream().filter(level::canSeeSky).mapToInt(Vec3i::getY).min().orElse(Integer.MAX_VALUE);
            // Only sky-visible cells more than two blocks above that lowest one are dropped. With
            // the lowest at y = 64, a roof cell at 70 goes and one at 66 stays, and covered cells
            // are never dropped.
            out.removeIf(c -> c.getY() > minSky + 2 && level.canSeeSky(c));
        }
        // mélange (Fisher-Yates)
        for (int i = out.size() - 1; i > 0; i--) {
            // Fisher–Yates swap driven by the caller's seeded random, so callers can take the
            // first k spots as a random sample.
            int j = rnd.nextInt(i + 1);
            BlockPos t = out.get(i); out.set(i, out.get(j)); out.set(j, t);
        }
        return out;
    }

    /** Vrai si le volume de (2r+1)×(2r+1) sur h de haut au-dessus de `at` est entièrement vide. */
    private static boolean roomy(ServerLevel level, BlockPos at, int r, int h) {
        // Checks a horizontal square of side 2r+1 from the spot's own level upward. With r = 2 and
        // h = 5 that is 125 cells, and any non-air block fails the test.
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++)
                for (int dy = 0; dy < h; dy++)
                    if (!level.getBlockState(at.offset(dx, dy, dz)).isAir()) return false;
        return true;
    }

    /** Écart de ±15 % sur les PV, pour que les monstres d'un même niveau ne soient pas identiques. */
    private static double vary(RandomSource rnd) {
        // Gives a factor in [0.85, 1.15): a base of 40 HP becomes between 34 and 46.
        return 0.85 + rnd.nextDouble() * 0.30;
    }

    /** Drops, ancrage, marqueurs : la part commune à tout monstre de donjon. */
    private static void common(Mob m, NaturalDungeons.Dungeon dg, int lvl) {
        // Dungeon mobs never despawn naturally, so guardians stay counted until killed or removed.
        m.setPersistenceRequired();
        // Drop chance 0 for every slot means no equipment falls when the mob dies.
        for (EquipmentSlot s : EquipmentSlot.values()) m.setDropChance(s, 0f); // aucun équipement ne tombe
        // keepInside teleports a mob back to this position. Because it reads 0 as "no home", this
        // must be written before the mob wanders.
        m.getPersistentData().putLong("donjon_home", m.blockPosition().asLong());
        // Restricts the mob's wandering to 24 blocks around its spawn. Non-pathfinder mobs rely on
        // keepInside alone.
        if (m instanceof PathfinderMob pm) pm.restrictTo(m.blockPosition(), 24);
        // This tag links the entity back to its dungeon for onDeath, onLeave and keepInside.
        m.addTag(TAG + dg.id);
        m.addTag("elvania_tier_" + MobScaling.tier(lvl));
    }

    private static CustomMobEntity spawnSkeleton(ServerLevel level, NaturalDungeons.Dungeon dg, BlockPos at,
                                                 CustomMobType type, int lvl, RandomSource rnd, boolean elite) {
        CustomMobEntity m = FoxEntities.CUSTOM_MOB.get().create(level);
        if (m == null) return null;
        m.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, rnd.nextFloat() * 360f, 0f);
        m.setMobType(type, lvl);
        // stats du niveau, mises à l'échelle du type choisi et des multiplicateurs de réglage
        double hp = MobScaling.health(lvl, elite) * type.getHealth() / 30.0 * vary(rnd) * skeletonHealth;
        // Damage is scaled relative to a type damage of 4, then by skeletonDamage, with no random
        // spread.
        double dmg = MobScaling.damage(lvl, elite) * type.getDamage() / 4.0 * skeletonDamage;
        // Health is rounded with a floor of 4, and damage has a floor of 1 when the attribute
        // exists.
        m.getAttribute(Attributes.MAX_HEALTH).setBaseValue(Math.max(4, Math.round(hp)));
        if (m.getAttribute(Attributes.ATTACK_DAMAGE) != null)
            m.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(Math.max(1, dmg));
        m.setHealth(m.getMaxHealth());
        common(m, dg, lvl);
        // The elite tag is added only when the caller asks for an elite.
        if (elite) m.addTag("elvania_elite");
        level.addFreshEntity(m);
        return m;
    }

    /**
     * Picks granite or moss with equal odds and otherwise behaves like the overload below.
     */
    private static boolean spawnGolem(ServerLevel level, NaturalDungeons.Dungeon dg, BlockPos at,
                                      int lvl, RandomSource rnd) {
        return spawnGolem(level, dg, at, lvl, rnd,
                rnd.nextBoolean() ? MossSentinelEntity.Variant.GRANITE : MossSentinelEntity.Variant.MOSS);
    }

    /**
     * Returns a boolean instead of the entity. The golem is never registered as a key guardian.
     */
    private static boolean spawnGolem(ServerLevel level, NaturalDungeons.Dungeon dg, BlockPos at,
                                      int lvl, RandomSource rnd, MossSentinelEntity.Variant variant) {
        MossSentinelEntity g = FoxEntities.MOSS_SENTINEL.get().create(level);
        if (g == null) return false;
        g.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, rnd.nextFloat() * 360f, 0f);
        g.setVariant(variant);
        // stats du niveau, mises à l'échelle de la variante
        double hp = MobScaling.health(lvl, false) * g.getVariant().hp / 30.0 * vary(rnd);
        // Health is scaled by the variant's hp relative to 30, with a floor of 8. Damage is scaled
        // by the variant's damage relative to 4, with no floor.
        g.getAttribute(Attributes.MAX_HEALTH).setBaseValue(Math.max(8, Math.round(hp)));
        // Damage is set only when the attribute exists.
        if (g.getAttribute(Attributes.ATTACK_DAMAGE) != null)
            g.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(
                    MobScaling.damage(lvl, false) * g.getVariant().damage / 4.0);
        g.setHealth(g.getMaxHealth());
        g.setCustomName(Component.literal(g.getVariant().label + " Nv." + lvl));
        common(g, dg, lvl);
        level.addFreshEntity(g);
        return true;
    }

    /** Tag de réglage propre au boss de ce thème ("autre" pour les thèmes non listés). */
    private static String bossTuneTag(String theme) {
        // Any theme outside the listed seven, hand-made themes included, shares the "autre" tag.
        String t = switch (theme) {
            case "crypt", "manoir", "catacombes", "mine", "temple", "fort", "crystal" -> theme;
            default -> "autre";
        };
        // For example "mine" gives "reglage_boss_mine" and an unknown theme gives
        // "reglage_boss_autre".
        return "reglage_boss_" + t;
    }

    /**
     * Le boss : un CustomMobEntity à grosses stats au centre de la salle, accompagné de
     * deux monstres de garde.
     */
    private static int spawnBoss(ServerLevel level, NaturalDungeons.Dungeon dg,
                                 List<BlockPos> spots, RandomSource rnd) {
        // The boss level is lvlMax clamped to 1–5, regardless of which room depth it spawns at.
        int lvl = Math.max(1, Math.min(5, dg.lvlMax));
        int n = 0;
        // le boss va à l'emplacement le plus proche du centre, la garde sur les suivants
        BlockPos center = spots.get(0);
        // The centre is the spot closest, in x and z only, to the average of all spots. For (0,0),
        // (4,0) and (2,1) the average is (2, 0.33), so (2,1) wins with a squared distance of 0.44
        // against 4.11 for the others.
        double cx = 0, cz = 0;
        for (BlockPos s : spots) { cx += s.getX(); cz += s.getZ(); }
        cx /= spots.size(); cz /= spots.size();
        double best = Double.MAX_VALUE;
        // Strict < keeps the first spot when two are equally close.
        for (BlockPos s : spots) {
            double d = (s.getX() - cx) * (s.getX() - cx) + (s.getZ() - cz) * (s.getZ() - cz);
            if (d < best) { best = d; center = s; }
        }
        // les catacombes ont leur roi desséché
        if (dg.theme.equals("catacombes")) {
            // The king is spawned as an elite custom mob. Its health is then replaced below by a
            // fixed multiple of the elite level health.
            CustomMobEntity king = spawnSkeleton(level, dg, center, CustomMobType.ELITE_PARCHED, lvl, rnd, true);
            if (king != null) {
                // Seven times the elite level health, set directly, so skeletonHealth and the ±15
                // % spread no longer apply.
                king.getAttribute(Attributes.MAX_HEALTH).setBaseValue(Math.round(MobScaling.health(lvl, true) * 7));
                king.setHealth(king.getMaxHealth());
                if (king.getAttribute(Attributes.SCALE) != null) king.getAttribute(Attributes.SCALE).setBaseValue(1.4);
                if (king.getAttribute(Attributes.KNOCKBACK_RESISTANCE) != null) king.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(0.9);
                king.setCustomName(Component.literal("Roi desséché").withStyle(ChatFormatting.GOLD));
                king.addTag("donjon_boss_" + dg.id);
                king.addTag(bossTuneTag(dg.theme));
                // The 8-block leash keeps the boss near the centre, while keepInside also confines
                // it to the room box.
                king.restrictTo(center, 8);
                bosses.put(dg.id, king.getUUID()); n++;
            }
            // sa garde : un zombie et un vagabond d'élite
            CustomMobType[] court = {CustomMobType.ELITE_ZOMBIE, CustomMobType.ELITE_STRAY};
            // Guards take list entries 1 and 2 whatever spot became the centre. With fewer spots
            // fewer guards appear, and none with a single spot.
            for (int i = 0; i < court.length && i + 1 < spots.size(); i++)
                if (spawnSkeleton(level, dg, spots.get(i + 1), court[i], lvl, rnd, true) != null) n++;
            return n;
        }
        // Every theme except crypt and catacombes uses one of the elite types below as its boss.
        // Crystal and unlisted themes get an elite stray.
        if (!dg.theme.equals("crypt")) {
            // élite du thème en boss, accompagnée de monstres vanilla du thème
            CustomMobType bt = switch (dg.theme) {
                case "mine" -> CustomMobType.ELITE_ZOMBIE;
                case "manoir" -> CustomMobType.ELITE_EVOKER;
                case "temple" -> CustomMobType.ELITE_HUSK;
                case "fort" -> CustomMobType.ELITE_VINDICATOR;
                default -> CustomMobType.ELITE_STRAY;
            };
            // Same recipe as the catacomb king: elite spawn, then health set to seven times the
            // elite level health, scale 1.4 and knockback resistance 0.9.
            CustomMobEntity champ = spawnSkeleton(level, dg, center, bt, lvl, rnd, true);
            if (champ != null) {
                // This replaces the health spawnSkeleton computed, so the type's own health and
                // skeletonHealth do not reach the boss.
                champ.getAttribute(Attributes.MAX_HEALTH).setBaseValue(Math.round(MobScaling.health(lvl, true) * 7));
                champ.setHealth(champ.getMaxHealth());
                if (champ.getAttribute(Attributes.SCALE) != null) champ.getAttribute(Attributes.SCALE).setBaseValue(1.4);
                if (champ.getAttribute(Attributes.KNOCKBACK_RESISTANCE) != null) champ.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(0.9);
                champ.setCustomName(Component.literal(bossName(dg.theme)).withStyle(ChatFormatting.GOLD));
                champ.addTag("donjon_boss_" + dg.id);
                champ.addTag(bossTuneTag(dg.theme));
                champ.restrictTo(center, 8);
                bosses.put(dg.id, champ.getUUID()); n++;
            }
            // sa garde : deux monstres vanilla du thème
            for (int i = 0; i < 2 && i + 1 < spots.size(); i++)
                if (spawnVanilla(level, dg, spots.get(i + 1), vanillaFor(dg.theme, rnd), lvl, rnd) != null) n++;
            // Boss guards are spawned without key(), so they never gate the boss door.
            return n;
        }
        // Le Seigneur de la crypte : squelette nécromancien, gros et robuste.
        CustomMobEntity boss = spawnSkeleton(level, dg, center, CustomMobType.NECROMANCER, lvl, rnd, true);
        // The crypt boss gets six times the elite level health, a larger scale of 1.5, knockback
        // resistance 0.8 and a tighter 6-block leash than the other bosses.
        if (boss != null) {
            // The health formula is the same idea as for the other bosses but with 6 instead of 7.
            boss.getAttribute(Attributes.MAX_HEALTH).setBaseValue(Math.round(MobScaling.health(lvl, true) * 6));
            boss.setHealth(boss.getMaxHealth());
            if (boss.getAttribute(Attributes.SCALE) != null)
                boss.getAttribute(Attributes.SCALE).setBaseValue(1.5);
            if (boss.getAttribute(Attributes.KNOCKBACK_RESISTANCE) != null)
                boss.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(0.8);
            boss.setCustomName(Component.literal("Seigneur de la crypte").withStyle(ChatFormatting.GOLD));
            boss.addTag("donjon_boss_" + dg.id);
            boss.addTag(bossTuneTag(dg.theme));
            // The leash is tighter than for the other bosses: 6 blocks instead of 8.
            boss.restrictTo(center, 6);
            bosses.put(dg.id, boss.getUUID()); n++;
        }
        // Sa garde : deux hommes d'armes.
        CustomMobType[] guard = {CustomMobType.SKELETON_WARRIOR, CustomMobType.SKELETON_SHIELD_BEARER};
        // The crypt guards are non-elite, unlike the catacomb court.
        for (int i = 0; i < guard.length && i + 1 < spots.size(); i++) {
            if (spawnSkeleton(level, dg, spots.get(i + 1), guard[i], lvl, rnd, false) != null) n++;
        }
        return n;
    }

    /** Pulse serveur d'un donjon : confinement, gardiens, barre et attaques du boss. */
    public static void tick(ServerLevel level, NaturalDungeons.Dungeon dg) {
        // A dungeon without bounds or with an unsupported theme gets no upkeep at all.
        if (dg.bounds == null || !supported(dg.theme)) return;
        // Confinement and guardian tracking run before the boss lookup, so they work even in
        // dungeons with no boss.
        keepInside(level, dg);
        watchKeys(level, dg);
        // No recorded boss means there is no bar and no attacks. populate clears this entry on
        // each new generation.
        UUID id = bosses.get(dg.id);
        if (id == null) return;
        Entity e = level.getEntity(id);
        // An unloaded boss resolves to null here; it gets no bar or attacks but stays recorded.
        boolean alive = e instanceof LivingEntity le && le.isAlive();
        // pas de barre envoyée ici pour les CubossBase
        BoundingBox room = bossRooms.get(dg.id);
        // The bar is sent every tick to players within one block of the boss room, as the current
        // health divided by the maximum.
        if (alive && room != null) {
            LivingEntity le = (LivingEntity) e;
            for (ServerPlayer sp : level.players()) {
                // CubossBase bosses are excluded from this bar.
                if (room.inflatedBy(1).isInside(sp.blockPosition()) && !(le instanceof CubossBase)) {
                    PacketDistributor.sendToPlayer(sp,
                            new BossBarPacket(bossName(dg.theme), le.getHealth() / le.getMaxHealth(), true, 1));
                }
            }
        }
        // Forgetting the UUID once the boss is dead stops the bar and attacks on later ticks. An
        // unloaded boss keeps its UUID, so the bar and attacks resume when it loads again.
        if (!alive) { if (e != null) bosses.remove(dg.id); return; }
        // Special attacks run only for a custom-mob boss in the crypt theme.
        if (e instanceof CustomMobEntity boss && dg.theme.equals("crypt")) bossAttacks(level, dg, boss, room);
    }

    // --- Confinement ----------------------------------------------------------------

    /**
     * Renvoie à son point de naissance tout monstre de donjon sorti des salles : le boss
     * doit rester dans sa salle, les autres dans une salle du donjon (la première salle
     * seulement pour ceux qui y sont nés).
     */
    private static void keepInside(ServerLevel level, NaturalDungeons.Dungeon dg) {
        // Runs once per second. With fewer than two room boxes there is nothing to return a mob
        // to, so the check is skipped.
        if (level.getServer().getTickCount() % 20 != 0 || dg.boxes.size() < 2) return;
        String tag = TAG + dg.id;
        // Searches 24 blocks beyond the bounds, which matches common's leash radius, so mobs that
        // left the dungeon are still found.
        for (Entity en : level.getEntities((Entity) null, AABB.of(dg.bounds).inflate(24), x -> x.getTags().contains(tag))) {
            // Mobs in the air are left alone until they land or reach water, so a falling or
            // knocked-back mob is not teleported mid-flight.
            if (!(en instanceof Mob m) || !m.isAlive() || (!m.onGround() && !m.isInWater())) continue;
            long home = m.getPersistentData().getLong("donjon_home");
            // A home of 0 is read as "not recorded" and the mob is left alone.
            if (home == 0) continue;
            BlockPos h = BlockPos.of(home);
            BlockPos at = m.blockPosition();
            boolean inside = false;
            BoundingBox bossRoom = bossRooms.get(dg.id);
            // The boss's check uses the exact room box, not an inflated one, so stepping into the
            // doorway already counts as outside.
            if (bossRoom != null && m.getUUID().equals(bosses.get(dg.id))) inside = bossRoom.isInside(at); // le boss RESTE dans sa salle
            else for (int i = 0; i < dg.boxes.size(); i++) { // les autres : n'importe quelle salle du donjon
                BoundingBox b = dg.boxes.get(i).inflatedBy(1);
                // The first room counts as valid only for mobs whose home is inside it. Others who
                // wander into the entrance room are sent back.
                if (i == 0 && !b.isInside(h)) continue;
                if (b.isInside(at)) { inside = true; break; }
            }
            if (inside) continue;
            // Target and path are cleared before the teleport, so the mob does not immediately
            // walk back out toward the same target.
            m.setTarget(null);
            m.getNavigation().stop();
            m.teleportTo(h.getX() + 0.5, h.getY(), h.getZ() + 0.5);
        }
    }

    // --- Attaques spéciales du boss de la crypte ------------------------------------

    private static void bossAttacks(ServerLevel level, NaturalDungeons.Dungeon dg,
                                    CustomMobEntity boss, @Nullable BoundingBox room) {
        // Uses game time for eruption ticks and the special-attack timer, unlike the server tick
        // count used by the guardian timers.
        long now = level.getGameTime();
        // sols qui se fendent : dégâts + projection à l'impact
        eruptions.removeIf(er -> {
            // Pending eruptions of this dungeon that are due are triggered and removed in the same
            // pass. Other dungeons' entries are kept.
            if (er.dungeon() == dg.id && now >= er.at()) { erupt(level, er.pos()); return true; }
            return false;
        });
        // anneau de flammes sur les éruptions en attente
        for (var er : eruptions) if (er.dungeon() == dg.id)
            ring(level, er.pos(), 1.6, ParticleTypes.SOUL_FIRE_FLAME);
        // Targets are non-creative, non-spectator players within one block of the boss room. A
        // null room never yields a target.
        List<ServerPlayer> targets = new ArrayList<>();
        for (ServerPlayer sp : level.players())
            if (room != null && room.inflatedBy(1).isInside(sp.blockPosition())
                    && !sp.isCreative() && !sp.isSpectator()) targets.add(sp);
        // sans joueur dans la salle, pas d'attaque et le compte à rebours repart de zéro
        if (targets.isEmpty()) { nextSpecial.remove(dg.id); return; }
        // les rampants d'os mordent qui s'approche d'eux
        crawlersBite(level, room, targets, now);
        // sous 25 % de vie : renforts, une seule fois
        if (boss.getHealth() / boss.getMaxHealth() <= 0.25f && reinforced.add(boss.getUUID())) {
            // Reinforcements take over this tick. reinforced.add returns false after the first
            // time, so each boss UUID gets them only once.
            reinforcements(level, dg, boss); return;
        }
        // The timer is per dungeon and is removed whenever the room empties, so every fresh
        // engagement starts with the 100-tick delay.
        Long next = nextSpecial.get(dg.id);
        // 100 ticks is the first 5-second grace period before any special attack.
        if (next == null) { nextSpecial.put(dg.id, now + 100); return; } // 5 s de remise
        if (now < next) return;
        // The health ratio also selects the faster cadence and the larger crawler count below.
        float hp = boss.getHealth() / boss.getMaxHealth();
        // à 25 % : ses renforts — quatre squelettes en cercle et un golem de mousse
        if (hp <= 0.25f && reinforced.add(boss.getUUID())) {
            reinforcements(level, dg, boss);
            nextSpecial.put(dg.id, now + 100); return;
        }
        // Below 40 % health the next special comes after 140 ticks; otherwise after 200.
        nextSpecial.put(dg.id, now + (hp < 0.4f ? 140 : 200)); // 7 s sous 40 %, 10 s sinon
        boss.triggerAbilityAnim();
        // A coin flip picks between summoning crawlers (3 below 40 % health, otherwise 2) and
        // eruptions under every target.
        if (level.random.nextBoolean()) summonCrawlers(level, dg, boss, hp < 0.4f ? 3 : 2);
        else { // sols qui se fendent sous les joueurs (~1,5 s plus tard)
            for (ServerPlayer t : targets) {
                // The eruption is fixed at the player's position when cast and lands 30 ticks
                // later, so moving away avoids it.
                eruptions.add(new Eruption(dg.id, t.position(), now + 30));
                level.playSound(null, t.blockPosition(), SoundEvents.SOUL_ESCAPE.value(),
                        SoundSource.HOSTILE, 1.2f, 0.6f);
                t.displayClientMessage(Component.literal("Le sol tremble sous tes pieds !")
                        .withStyle(ChatFormatting.DARK_AQUA), true);
            }
        }
    }

    /**
     * À 25 % de vie, le boss relève sa garde : quatre squelettes et un golem de mousse
     * en cercle autour de lui.
     */
    private static void reinforcements(ServerLevel level, NaturalDungeons.Dungeon dg, CustomMobEntity boss) {
        // Uses the level's shared random, so the result is not tied to the dungeon seed.
        RandomSource r = level.random;
        level.playSound(null, boss.blockPosition(), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 0.7f, 1.4f);
        // la dernière place du cercle revient au golem
        CustomMobType[] wave = {CustomMobType.SKELETON_WARRIOR, CustomMobType.SKELETON_WARRIOR,
                CustomMobType.SKELETON_ARCHER, CustomMobType.SKELETON_SHIELD_BEARER};
        // Runs wave.length + 1 times. The extra last index is the golem's slot.
        for (int i = 0; i <= wave.length; i++) {
            // Five evenly spaced angles at radius 3. Index 1 is 72°, giving an offset of about
            // (0.93, 2.85).
            double a = i * Math.PI * 2 / (wave.length + 1);
            double d = 3.0;
            BlockPos at = BlockPos.containing(boss.getX() + Math.cos(a) * d, boss.getY(),
                    boss.getZ() + Math.sin(a) * d);
            // If the ring cell or the one above it is not air, the summon falls back to the boss's
            // own block.
            if (!level.getBlockState(at).isAir() || !level.getBlockState(at.above()).isAir())
                at = boss.blockPosition();
            level.sendParticles(ParticleTypes.SOUL, at.getX() + 0.5, at.getY() + 0.3, at.getZ() + 0.5,
                    14, 0.4, 0.3, 0.4, 0.03);
            // The skeletons are level 5 and leashed to 12 blocks around the boss. The last slot
            // spawns the moss golem through the variant overload.
            if (i < wave.length) {
                CustomMobEntity m = spawnSkeleton(level, dg, at, wave[i], 5, r, false);
                // The spawn animation is played only for the skeletons.
                if (m != null) { m.restrictTo(boss.blockPosition(), 12); m.triggerSpawnAnim(); }
            } else spawnGolem(level, dg, at, 5, r, MossSentinelEntity.Variant.MOSS);
        }
        for (ServerPlayer sp : level.players())
            if (sp.distanceToSqr(boss) < 40 * 40)
                sp.displayClientMessage(Component.literal("Le Seigneur de la crypte relève sa garde !")
                        .withStyle(ChatFormatting.DARK_RED), true);
    }

    /**
     * Les rampants d'os mordent d'eux-mêmes tout joueur à moins de 1,6 bloc (et à moins de
     * 1,5 bloc de hauteur), au plus une fois par seconde chacun.
     */
    private static void crawlersBite(ServerLevel level, @Nullable BoundingBox room,
                                     List<ServerPlayer> targets, long now) {
        // Checked every 5 ticks. The per-crawler cooldown below still limits each one to one bite
        // per 20 ticks.
        if (room == null || now % 5 != 0) return;
        for (Entity en : level.getEntities((Entity) null, AABB.of(room).inflate(2),
                x -> x.getTags().contains("donjon_crawler"))) {
            // The cooldown tick is kept in the crawler's persistent data, so each crawler has its
            // own timer.
            if (!(en instanceof Mob c) || !c.isAlive() || c.getPersistentData().getLong("rampant_morsure") > now) continue;
            ServerPlayer near = null;
            for (ServerPlayer t : targets)
                if (t.distanceToSqr(c) <= 1.6 * 1.6 && Math.abs(t.getY() - c.getY()) < 1.5) { near = t; break; }
            if (near == null) continue;
            // The cooldown is set before damage is dealt, so the next bite comes 20 ticks later at
            // the earliest.
            c.getPersistentData().putLong("rampant_morsure", now + 20);
            c.swing(InteractionHand.MAIN_HAND);
            // The bite deals 60 % of level-5 normal damage, with a floor of 2.
            near.hurt(c.damageSources().mobAttack(c), (float) Math.max(2, MobScaling.damage(5, false) * 0.6));
        }
    }

    /**
     * Quelques petits squelettes rampants qui se redressent autour du boss, avec peu de PV.
     */
    private static void summonCrawlers(ServerLevel level, NaturalDungeons.Dungeon dg,
                                       CustomMobEntity boss, int count) {
        RandomSource r = level.random;
        level.playSound(null, boss.blockPosition(), SoundEvents.SKELETON_HORSE_DEATH, SoundSource.HOSTILE, 1.2f, 0.7f);
        for (int i = 0; i < count; i++) {
            // Random angle, radius between 2 and 4 blocks from the boss.
            double a = r.nextDouble() * Math.PI * 2, d = 2 + r.nextDouble() * 2;
            BlockPos at = BlockPos.containing(boss.getX() + Math.cos(a) * d, boss.getY(),
                    boss.getZ() + Math.sin(a) * d);
            // Only the landing cell is checked for air, not the one above, unlike reinforcements.
            // An occupied cell means the crawler spawns at the boss.
            if (!level.getBlockState(at).isAir()) at = boss.blockPosition();
            // Crawlers are built as level-4 grunts and are never registered as key guardians, so
            // they never gate the door.
            CustomMobEntity c = spawnSkeleton(level, dg, at, CustomMobType.SKELETON_GRUNT, 4, r, false);
            if (c == null) continue;
            // restent près du boss
            if (bossRooms.get(dg.id) != null) c.restrictTo(boss.blockPosition(), 10);
            // Health is 35 % of level-4 normal health with a floor of 6, replacing spawnSkeleton's
            // value. Scale 0.55 and speed 0.36 make them small and fast.
            c.getAttribute(Attributes.MAX_HEALTH).setBaseValue(Math.max(6, Math.round(MobScaling.health(4, false) * 0.35)));
            c.setHealth(c.getMaxHealth());
            if (c.getAttribute(Attributes.SCALE) != null) c.getAttribute(Attributes.SCALE).setBaseValue(0.55);
            if (c.getAttribute(Attributes.MOVEMENT_SPEED) != null)
                c.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.36);
            c.setCustomName(Component.literal("Rampant d'os"));
            // crawlersBite finds crawlers by this tag.
            c.addTag("donjon_crawler"); // repéré par crawlersBite
            c.triggerSpawnAnim();
            level.sendParticles(ParticleTypes.SOUL, c.getX(), c.getY() + 0.2, c.getZ(), 8, 0.3, 0.1, 0.3, 0.02);
        }
    }

    /** Le sol s'ouvre : éclats d'os, flammes d'âme, les joueurs proches sont blessés et projetés. */
    private static void erupt(ServerLevel level, Vec3 pos) {
        // Effects play at the stored position whether or not anyone is still there.
        level.playSound(null, BlockPos.containing(pos), SoundEvents.BONE_BLOCK_BREAK, SoundSource.HOSTILE, 1.6f, 0.5f);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                Blocks.BONE_BLOCK.defaultBlockState()), pos.x, pos.y + 0.3, pos.z, 60, 0.8, 0.6, 0.8, 0.15);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, pos.x, pos.y + 0.2, pos.z, 20, 0.6, 0.4, 0.6, 0.05);
        for (ServerPlayer sp : level.players()) {
            // Hits any non-creative, non-spectator player within 1.9 blocks, in any dungeon and
            // not only the boss room.
            if (sp.position().distanceTo(pos) > 1.9 || sp.isCreative() || sp.isSpectator()) continue;
            // Magic damage of 1.4 times level-5 elite damage.
            sp.hurt(level.damageSources().magic(), (float) (MobScaling.damage(5, true) * 1.4));
            sp.push(0, 0.85, 0); // projeté en l'air
            // hurtMarked makes the server send the new velocity to the client, so the upward push
            // is actually felt.
            sp.hurtMarked = true;
        }
    }

    /**
     * Spawns 14 single particles evenly spaced on a horizontal circle of radius r, just above c.
     */
    private static void ring(ServerLevel level, Vec3 c, double r, ParticleOptions p) {
        for (int k = 0; k < 14; k++) {
            // The step is 2π/14, about 25.7° per particle.
            double a = k * Math.PI * 2 / 14;
            level.sendParticles(p, c.x + Math.cos(a) * r, c.y + 0.1, c.z + Math.sin(a) * r, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Mort d'un monstre de donjon : le retire du compte des gardiens. Pour le boss, ouvre en
     * plus la grille du trésor, lâche le butin, annonce sa chute et retire la barre.
     */
    public static void onDeath(LivingDeathEvent e) {
        LivingEntity dead = e.getEntity();
        // Deaths on the client side are ignored.
        if (!(dead.level() instanceof ServerLevel level)) return;
        // tout monstre de donjon mort sort du compte des gardiens
        for (String t : dead.getTags()) {
            // Every dungeon mob is passed on, but keyMobDied ignores UUIDs that are not in the
            // guardian list.
            if (!t.startsWith(TAG)) continue;
            try {
                NaturalDungeons.Dungeon dg = NaturalDungeons.get(level.getServer(), Integer.parseInt(t.substring(TAG.length())));
                // The lookup and the parse are wrapped together so that a non-numeric tag suffix
                // is silently skipped.
                if (dg != null) keyMobDied(level, dg, dead.getUUID());
            } catch (NumberFormatException ignored) {}
        }
        // Only entities carrying a donjon_boss_ tag go on to the treasure, loot and announcement
        // steps.
        String bossTag = dead.getTags().stream().filter(t -> t.startsWith("donjon_boss_")).findFirst().orElse(null);
        if (bossTag == null) return;
        // The killer is used for the loot roll only when the damage source is a player. Otherwise
        // null is passed.
        ServerPlayer killer = e.getSource().getEntity() instanceof ServerPlayer sp ? sp : null;
        List<ItemStack> drops = new ArrayList<>();
        try {
            // If the id does not parse, the treasure and the kill notice are skipped, but loot and
            // announcements still happen.
            int did = Integer.parseInt(bossTag.substring("donjon_boss_".length()));
            NaturalDungeons.Dungeon bdg = NaturalDungeons.get(level.getServer(), did);
            // Opens the treasure gates recorded by sealTreasureRoom, then hands the kill to
            // NaturalDungeons.
            if (bdg != null) openTreasure(level, bdg); // trésor enfin accessible
            NaturalDungeons.onBossKilled(level.getServer(), did);
        } catch (NumberFormatException ignored) {}
        RandomSource r = level.random;
        // The loot is rolled at the boss's position. Empty stacks are skipped when dropping.
        drops.addAll(Butin.roll(level, Butin.DONJON_BOSS, dead.position(), killer));
        for (ItemStack s : drops) {
            if (s.isEmpty()) continue;
            ItemEntity it = new ItemEntity(level, dead.getX(), dead.getY() + 1, dead.getZ(), s);
            // Each item pops upward at 0.35 with a random horizontal push of up to ±0.15 per axis.
            it.setDeltaMovement((r.nextDouble() - 0.5) * 0.3, 0.35, (r.nextDouble() - 0.5) * 0.3);
            level.addFreshEntity(it);
        }
        level.playSound(null, dead.blockPosition(), SoundEvents.WITHER_DEATH, SoundSource.HOSTILE, 0.8f, 1.2f);
        for (ServerPlayer sp : level.players()) {
            if (sp.distanceToSqr(dead) < 60 * 60) {
                // The regex strips a trailing " Nv.<digits>" suffix, so "Zombie Nv.3" is announced
                // as "Zombie est tombé !".
                sp.displayClientMessage(Component.literal(dead.getName().getString().replaceAll(" Nv\\.\\d+$", "")
                        + " est tombé !").withStyle(ChatFormatting.GOLD), true);
                // Players within 60 blocks get an empty, hidden bar, which clears the one tick
                // kept sending.
                PacketDistributor.sendToPlayer(sp, new BossBarPacket("", 0f, false));
            }
        }
    }
}

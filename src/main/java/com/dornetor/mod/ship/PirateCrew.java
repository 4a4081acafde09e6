/*
 * Runs a pirate-flagged ship every server tick as a phase machine stored in the ship's persistent
 * NBT: rising to the surface, fighting, then sinking away, with the rising and leaving phases each
 * cutting the tick short while active. In the fighting phase, crew posts are derived once from the
 * ship's blocks, missing skeletons are spawned against a reserve counter, and each member is
 * walked along nav paths in ship-local space before its world position is pinned. Steering and
 * sail deployment then go through a mode machine driven by the nearest player. Walking state sits
 * in a static UUID map beside the entities, which disband keeps in step. A wiped crew with no
 * reserve, or 1200 ticks without a target, starts the leave phase.
 */
package com.dornetor.mod.ship;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.FoxItems;
import com.dornetor.mod.loot.Butin;
import com.dornetor.mod.sound.ModSounds;
import com.dornetor.mod.succes.Succes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Équipage du navire pirate : des squelettes rattachés au navire par les tags
 * {@code pship_<uuid>} et {@code prole_ROLE_i}.
 *
 * <p>À chaque tick, l'équipage est retrouvé par ses tags et les postes vides sont
 * regarnis sur la réserve. Timonier à la barre, un canonnier par canon, puis sur le pont
 * un charpentier (colmate les brèches), un écopeur (vide la cale par-dessus bord) et des
 * archers au bastingage face à la cible. Les positions de marche sont en espace local du
 * navire ({@link ShipNav}) ; sans timonier, le navire dérive.
 */
public final class PirateCrew {
    /**
     * Persistent-data key that isPirate reads and mark sets.
     */
    public static final String FLAG = "dornetor_pirate";
    /**
     * Spawns available after the first crewing, which is free; each helm respawn or refill of
     * another post spends one.
     */
    public static final int RESERVE = 8;
    /**
     * Player search radius in blocks; target compares squared distances, so the cutoff is 6400.
     */
    public static final double SIGHT = 80.0;
    /**
     * Preferred lateral gap in blocks when passing a target; the steering modes switch on offsets
     * from it, for example broadside holds only between 8 and 26 blocks.
     */
    public static final double PASS = 14.0;
    public static final double ARROW_RANGE = 30.0;
    /**
     * Used both to ignore players more than DEPTH + 6 = 14 blocks above the ship and to discard a
     * leaving ship once it is DEPTH + 3 = 11 blocks under its surface level.
     */
    public static final int DEPTH = 8;
    /**
     * Common tag on every spawned skeleton; crew lookups rely on the per-ship tag instead.
     */
    private static final String TAG = "dornetor_pirate_crew";

    private PirateCrew() {}

    enum Role { HELM, GUNNER, CARPENTER, BAILER, ARCHER }

    /**
     * A missing key reads as false, so a ship that was never marked is not a pirate.
     */
    public static boolean isPirate(ShipEntity s) {
        return s.getPersistentData().getBoolean(FLAG);
    }

    /**
     * Seeds the reserve and the home point around which patrol waypoints are later drawn.
     */
    public static void mark(ShipEntity s) {
        CompoundTag d = s.getPersistentData();
        d.putBoolean(FLAG, true);
        d.putInt("PirReserve", RESERVE);
        d.putDouble("PirHomeX", s.getX());
        d.putDouble("PirHomeZ", s.getZ());
    }

    // ---- Postes (cache) --------------------------------------------------------------

    private record Posts(Vec3 helm, List<BlockPos> cannons, List<Vec3> gunners, List<Vec3> deck, int deckY) {}

    /**
     * Keyed by entity id; the block count each entry was built for is kept in POSTS_COUNT, so a
     * ship that gains or loses blocks gets fresh posts.
     */
    private static final java.util.Map<Integer, Posts> POSTS = new java.util.HashMap<>();
    private static final java.util.Map<Integer, Integer> POSTS_COUNT = new java.util.HashMap<>();

    /**
     * Runs the layout only on a cache miss; later calls return the stored record, so posts stay
     * fixed until the block count changes.
     */
    private static Posts posts(ShipEntity ship) {
        int key = ship.getId();
        int count = ship.blocks.size();
        if (!Integer.valueOf(count).equals(POSTS_COUNT.put(key, count))) POSTS.remove(key);
        return POSTS.computeIfAbsent(key, k -> {
            Map<BlockPos, BlockState> b = ship.blocks;
            // The helm post is one block toward local -Z from the helm block.
            Vec3 helm = new Vec3(ship.helm.getX(), ship.helm.getY(), ship.helm.getZ() - 1);
            List<BlockPos> cannons = new ArrayList<>();
            List<Vec3> gunners = new ArrayList<>();
            for (var e : b.entrySet()) {
                if (!e.getValue().is(FoxBlocks.SHIP_CANNON.get())) continue;
                Direction facing = e.getValue().getValue(HorizontalDirectionalBlock.FACING);
                BlockPos c = e.getKey();
                cannons.add(c.immutable());
                // Gunners stand one block behind their cannon, against its facing: a cannon at
                // (3,2,0) facing east (stepX 1) gives a gunner at (2,2,0).
                gunners.add(new Vec3(c.getX() - facing.getStepX(), c.getY(), c.getZ() - facing.getStepZ()));
            }
            // Niveau des postes : au-dessus du plancher de pont s'il est praticable,
            // sinon au niveau de la barre.
            int y = ship.damage().deckFloor() + 1;
            // Checks whether any standable floor exists just under the deck level before
            // committing to it.
            boolean any = false;
            for (BlockPos p : b.keySet())
                if (p.getY() == y - 1 && ShipNav.standable(b, p)) { any = true; break; }
            // Falls back to the helm's height when the deck floor has no standable block.
            if (!any) y = ship.helm.getY();
            List<Vec3> spots = new ArrayList<>();
            for (BlockPos p : b.keySet()) {
                if (p.getY() != y - 1 || !ShipNav.standable(b, p)) continue;
                BlockPos above = p.above();
                int open = 0;
                // Counts sides where the neighbour has a floor below and empty space at standing
                // height; at least 3 of 4 are needed, so only open spots on the deck qualify.
                for (Direction side : Direction.Plane.HORIZONTAL)
                    if (b.containsKey(above.relative(side).below()) && !b.containsKey(above.relative(side))) open++;
                if (open < 3) continue;
                Vec3 v = new Vec3(above.getX(), above.getY(), above.getZ());
                if (v.distanceToSqr(helm) < 2.5) continue;
                boolean nearGun = false;
                for (Vec3 g : gunners) if (g.distanceToSqr(v) < 2.5) nearGun = true;
                if (!nearGun) spots.add(v);
            }
            // Choix glouton : chaque poste de pont est le spot le plus éloigné des postes
            // déjà pris (canonniers, barre, postes précédents).
            List<Vec3> deck = new ArrayList<>();
            // Gunners and the helm seed the taken set, so the first deck post is pushed away from
            // them.
            List<Vec3> taken = new ArrayList<>(gunners);
            taken.add(helm);
            // At most 5 posts, matching the five deck roles assigned in tick; with fewer spots
            // some deck roles are never created.
            for (int i = 0; i < 5 && !spots.isEmpty(); i++) {
                Vec3 best = null;
                double bd = -1;
                for (Vec3 s : spots) {
                    double dmin = Double.MAX_VALUE;
                    for (Vec3 t : taken) dmin = Math.min(dmin, t.distanceToSqr(s));
                    // Keeps the spot whose nearest taken post is farthest; for spots 4 and 9
                    // squared units from the nearest taken post, the second wins.
                    if (dmin > bd) { bd = dmin; best = s; }
                }
                // Removing the chosen spot stops it from being picked twice.
                deck.add(best); taken.add(best); spots.remove(best);
            }
            return new Posts(helm, cannons, gunners, deck, y);
        });
    }

    // ---- Marche (A*) -----------------------------------------------------------------

    private static final class Walker {
        /**
         * Position and path are in ship-local coordinates; idx is the next waypoint, goalNode the
         * node last routed to.
         */
        Vec3 at; List<Vec3> path = new ArrayList<>(); int idx; BlockPos goalNode;
        /**
         * phase and timer belong to the bailer cycle, nextIdle and idleGoal to idle wandering,
         * lastShot to the archer cooldown.
         */
        int phase; int timer; long nextIdle; long lastShot; Vec3 idleGoal;
        Walker(Vec3 at) { this.at = at; }
    }

    /**
     * Walkers keyed by skeleton UUID; entries come from spawn or are created lazily in tick, and
     * disband removes them.
     */
    private static final java.util.Map<UUID, Walker> W = new java.util.HashMap<>();

    // ---- Tags crew -------------------------------------------------------------------

    private static String shipTag(ShipEntity s) { return "pship_" + s.getUUID(); }

    /**
     * The index makes each post unique; deck roles share one index sequence, so the archers are
     * prole_ARCHER_2, _3 and _4.
     */
    private static String roleTag(Role r, int i) { return "prole_" + r.name() + "_" + i; }

    /** Squelettes vivants de CE navire, indexés par leur tag {@code prole_*}. */
    private static java.util.Map<String, PirateSkeleton> crew(ServerLevel sl, ShipEntity ship) {
        java.util.Map<String, PirateSkeleton> m = new java.util.HashMap<>();
        // Searches a box of ship radius + 10 horizontally and 24 vertically around the ship's
        // position.
        double r = ship.radius() + 10;
        String st = shipTag(ship);
        for (PirateSkeleton e : sl.getEntitiesOfClass(PirateSkeleton.class,
            new AABB(ship.position(), ship.position()).inflate(r, 24, r),
            e -> e.isAlive() && e.getTags().contains(st))) {
            // Indexes by every prole_ tag the skeleton carries; if two live skeletons share a tag,
            // the one iterated last wins.
            for (String t : e.getTags()) if (t.startsWith("prole_")) m.put(t, e);
        }
        return m;
    }

    /** (Ré)apparition d'un squelette à son poste. */
    private static PirateSkeleton spawn(ServerLevel sl, ShipEntity ship, Role role, int i, Vec3 local) {
        var created = FoxEntities.PIRATE_SKELETON.get().create(sl);
        // Returns null when the registry does not produce a PirateSkeleton.
        if (!(created instanceof PirateSkeleton s)) return null;
        Vec3 w = ship.toWorld(local.x, local.y, local.z);
        // Only the initial placement uses world coordinates; tick overwrites the position from the
        // walker afterwards.
        s.moveTo(w.x, w.y, w.z, ship.getYRot(), 0);
        ItemStack hat = new ItemStack(Items.LEATHER_HELMET);
        // Black dyed leather cap, made unbreakable so it never wears out.
        hat.set(DataComponents.DYED_COLOR, new DyedItemColor(0x1A1A1A, false));
        hat.set(DataComponents.UNBREAKABLE, new Unbreakable(false));
        s.setItemSlot(EquipmentSlot.HEAD, hat);
        s.setItemSlot(EquipmentSlot.MAINHAND, switch (role) {
            case HELM -> ItemStack.EMPTY;
            case GUNNER -> new ItemStack(FoxItems.CANNONBALL.get());
            case CARPENTER -> new ItemStack(Items.IRON_AXE);
            case BAILER -> new ItemStack(Items.BUCKET);
            case ARCHER -> new ItemStack(Items.BOW);
        });
        // Zero drop chance on every slot, so killed crew drop none of their gear.
        for (EquipmentSlot eq : EquipmentSlot.values()) s.setDropChance(eq, 0f);
        s.setCustomName(Component.literal(switch (role) {
            case HELM -> "Timonier pirate";
            case GUNNER -> "Canonnier pirate";
            case CARPENTER -> "Charpentier pirate";
            case BAILER -> "Écopeur pirate";
            case ARCHER -> "Archer pirate";
        }));
        s.setPersistenceRequired();
        // Without gravity, the per-tick setPos holds the skeleton on the moving deck instead of
        // letting it fall through.
        s.setNoGravity(true);
        // The ship tag lets crew find it, and the role tag is the key it is found under.
        s.addTag(TAG); s.addTag(shipTag(ship)); s.addTag(roleTag(role, i));
        sl.addFreshEntity(s);
        // The walker starts at the post's local position, replacing any previous entry for this
        // UUID.
        W.put(s.getUUID(), new Walker(local));
        sl.sendParticles(ParticleTypes.SOUL, w.x, w.y + 1, w.z, 10, 0.3, 0.5, 0.3, 0.02);
        return s;
    }

    public static void disband(ShipEntity ship) {
        // Does nothing on the client side.
        if (!(ship.level() instanceof ServerLevel sl)) return;
        for (Skeleton s : crew(sl, ship).values()) {
            sl.sendParticles(ParticleTypes.POOF, s.getX(), s.getY() + 1, s.getZ(), 8, 0.3, 0.5, 0.3, 0.02);
            // Walker removal comes before discard so no stale walking state outlives the entity.
            W.remove(s.getUUID());
            s.discard();
        }
    }

    // ---- Tick ------------------------------------------------------------------------

    public static void tick(ShipEntity ship) {
        if (!(ship.level() instanceof ServerLevel sl)) return;
        CompoundTag d = ship.getPersistentData();
        if (ship.damage().sinking()) {
            // PirAlive makes the disband run once per sinking rather than every tick.
            if (d.getBoolean("PirAlive")) { disband(ship); d.putBoolean("PirAlive", false); }
            // Releases AI control of the helm while the ship sinks.
            ship.aiHelm = false;
            return;
        }
        // Set on every non-sinking tick so a later sinking disbands the crew again.
        d.putBoolean("PirAlive", true);
        long now = sl.getGameTime();
        // Rising and leaving each return true while active and skip the rest; settle runs only
        // once neither does.
        if (rising(sl, ship, d)) return;
        if (leaving(sl, ship, d)) return;
        settle(ship, d);

        Posts posts = posts(ship);
        ShipNav nav = ShipNav.of(ship);
        Map<String, PirateSkeleton> crew = crew(sl, ship);

        // ---- Manning: every post, keyed by its role tag ----
        Map<String, Object[]> slots = new java.util.LinkedHashMap<>();
        // LinkedHashMap keeps the order helm, gunners, deck; refills walk that order, so gunners
        // are refilled before deck roles.
        slots.put(roleTag(Role.HELM, 0), new Object[]{ Role.HELM, 0, posts.helm() });
        for (int i = 0; i < posts.gunners().size(); i++)
            slots.put(roleTag(Role.GUNNER, i), new Object[]{ Role.GUNNER, i, posts.gunners().get(i) });
        Role[] deckRoles = { Role.CARPENTER, Role.BAILER, Role.ARCHER, Role.ARCHER, Role.ARCHER };
        for (int i = 0; i < posts.deck().size(); i++)
            slots.put(roleTag(deckRoles[i], i), new Object[]{ deckRoles[i], i, posts.deck().get(i) });
        // manning adds new spawns into crew, so they are walked and steered in this same tick.
        manning(sl, ship, d, crew, slots, posts, now);

        Player target = target(sl, ship);
        if (target != null) d.putLong("PirSeen", now);
        else if (!d.contains("PirSeen")) d.putLong("PirSeen", now);
        // Wiped means no living member and an empty reserve; dead posts with reserve left still
        // count as fightable.
        boolean wiped = crew.values().stream().noneMatch(c -> c != null && c.isAlive()) && d.getInt("PirReserve") <= 0;
        // 1200 ticks is one minute without any target in range.
        if (wiped || now - d.getLong("PirSeen") > 1200L) {
            d.putBoolean("PirLeaving", true); d.putInt("PirLeaveT", 0);
            // Keeps the level stored by the rising phase; otherwise the current height becomes the
            // reference the leave phase sinks below.
            if (!d.contains("PirSurface")) d.putDouble("PirSurface", ship.getY());
            if (wiped) {
                // Loot drops only when the crew was wiped; a ship that merely gives up disbands
                // its crew instead.
                loot(sl, ship);
                Succes.addNear(sl, ship.position(), 96, "pirate_coule", 1);
            } else disband(ship);
            for (Player p : sl.getEntitiesOfClass(Player.class, new AABB(ship.position(), ship.position()).inflate(96)))
                p.displayClientMessage(Component.literal(wiped
                    ? "\u00A76\u2620 Le navire squelette sombre : son butin flotte !"
                    : "\u00A77Le navire squelette replonge dans les profondeurs\u2026"), true);
            return;
        }

        // Brèche la plus basse d'abord, sinon la fissure la plus basse.
        BlockPos breach = null;
        // Picks the lowest breach; cracks are considered only when there are no breaches at all.
        for (BlockPos bp : ship.damage().breaches().keySet())
            if (breach == null || bp.getY() < breach.getY()) breach = bp;
        if (breach == null)
            for (BlockPos bp : ship.damage().cracks().keySet())
                if (breach == null || bp.getY() < breach.getY()) breach = bp;
        // The carpenter walks to the nav node nearest the chosen breach.
        Vec3 repairSpot = breach == null ? null : nearestStand(nav, breach);
        // Target in ship-local space, used by archers to pick the rail on its side.
        Vec3 tLocal = target == null ? null : ship.toLocal(target.position());

        // ---- Walk every alive crew member to its desired goal ----
        for (var e : slots.entrySet()) {
            PirateSkeleton s = crew.get(e.getKey());
            if (s == null || !s.isAlive()) continue;
            Role role = (Role) e.getValue()[0];
            int idx = (int) e.getValue()[1];
            Vec3 home = (Vec3) e.getValue()[2];
            // Covers skeletons found without a walker, for example after a reload; they start at
            // their post.
            Walker w = W.computeIfAbsent(s.getUUID(), k -> new Walker(home));
            Vec3 goal = home;
            switch (role) {
                case HELM -> { } // fixed
                case GUNNER -> { } // fixed
                case CARPENTER -> {
                    if (repairSpot != null) goal = repairSpot;
                    else goal = idle(nav, w, home, now, sl);
                    // Repairs only on ticks where now % 120 == 7 and when within 0.35 of the spot,
                    // so at most one block every 6 seconds.
                    if (repairSpot != null && w.at.distanceTo(repairSpot) < 0.35 && now % 120 == 7) {
                        BlockPos b = ship.damage().crewRepair();
                        if (b != null) {
                            Vec3 wp = ship.toWorld(b.getX(), b.getY() + 0.5, b.getZ());
                            sl.playSound(null, wp.x, wp.y, wp.z, ModSounds.SHIP_REPAIR, net.minecraft.sounds.SoundSource.HOSTILE, 1f, 0.9f);
                            sl.sendParticles(ParticleTypes.CRIT, wp.x, wp.y, wp.z, 8, 0.3, 0.3, 0.3, 0.05);
                            s.swing(InteractionHand.MAIN_HAND);
                        }
                    }
                }
                case BAILER -> { goal = bailer(sl, ship, nav, posts, s, w, home, now); }
                case ARCHER -> {
                    if (tLocal != null) goal = railToward(nav, posts, tLocal, idx);
                    else goal = idle(nav, w, home, now, sl);
                }
            }
            route(nav, w, goal);
            // Speeds in blocks per tick: 0.16 for archers and carpenters, 0.13 for the rest.
            float moved = step(w, role == Role.ARCHER || role == Role.CARPENTER ? 0.16 : 0.13);
            Vec3 wp = ship.toWorld(w.at.x, w.at.y, w.at.z);
            // The world position is recomputed from local coordinates every tick, so crew ride
            // along as the ship moves and turns.
            s.setPos(wp.x, wp.y, wp.z);
            s.setDeltaMovement(Vec3.ZERO);
            // Reset because the skeleton is teleported every tick and would otherwise build up
            // fall distance.
            s.fallDistance = 0;
            s.setStride(moved);
            // Clearing the target each tick keeps vanilla AI from chasing players off the deck.
            s.setTarget(null); // no player chase
            // Face: movement first, else target.
            float yaw;
            // Moving crew face their next waypoint; otherwise archers, gunners and an idle
            // carpenter face the target.
            if (moved > 0.01f && w.idx < w.path.size()) yaw = yawToward(ship, w.at, w.path.get(w.idx));
            else if ((role == Role.ARCHER || role == Role.GUNNER || (role == Role.CARPENTER && repairSpot == null)) && target != null)
                yaw = (float) Math.toDegrees(Math.atan2(target.getZ() - wp.z, target.getX() - wp.x)) - 90f;
            else yaw = ship.getYRot();
            yaw = Mth.wrapDegrees(yaw);
            s.setYRot(yaw); s.setYBodyRot(yaw); s.setYHeadRot(yaw);
            // Archer: attack when stationary & can see target.
            boolean aiming = role == Role.ARCHER && target != null && s.distanceTo(target) < 30 && moved < 0.01f && s.hasLineOfSight(target);
            s.setAggressive(aiming);
            // Cooldown is 38 + idx * 9 plus 0 to 13 random ticks; archer idx 3 fires every 65 to
            // 78 ticks, so archers do not volley in unison.
            if (aiming && now - w.lastShot > 38 + idx * 9 + sl.random.nextInt(14)) {
                w.lastShot = now;
                s.performRangedAttack(target, 1.0f);
            }
        }

        // Helm presence is checked after manning, so a helm spawned this tick steers at once.
        steer(sl, ship, d, crew.containsKey(roleTag(Role.HELM, 0)), target, posts, crew);

        // ---- Cannons: each manned gun tries a shot at the target, staggered per gun.
        if (target != null)
            for (int i = 0; i < posts.cannons().size(); i++) {
                Skeleton g = crew.get(roleTag(Role.GUNNER, i));
                // Each gun tries only when (now + i * 13) % 20 == 0: gun 0 at now % 20 == 0, gun 1
                // at 7, gun 2 at 14, so once a second each, staggered.
                if (g != null && (now + i * 13) % 20 == 0 && Cannons.fireAi(ship, posts.cannons().get(i), g, target.position().add(0, 0.6, 0)))
                    g.swing(InteractionHand.MAIN_HAND);
            }
    }

    // ---- Emergence -------------------------------------------------------------------

    private static boolean rising(ServerLevel sl, ShipEntity ship, CompoundTag d) {
        // Active only while PirRising is set; true is returned until the ship reaches the surface.
        if (!d.getBoolean("PirRising")) return false;
        double surf = d.getDouble("PirSurface");
        // Holds the helm with no turn and folds the sails during emergence.
        ship.aiHelm = true; ship.aiTurn = 0; sails(ship, 0f);
        long t0 = sl.getGameTime();
        double r = ship.radius();
        if (t0 % 2 == 0) {
            sl.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP, ship.getX(), surf + 0.5, ship.getZ(), 30, r * 0.4, 0.2, r * 0.4, 0.2);
            sl.sendParticles(ParticleTypes.SPLASH, ship.getX(), surf + 1, ship.getZ(), 40, r * 0.5, 0.3, r * 0.5, 0.3);
        }
        // PirHorn makes the horn and curse sounds play once per emergence.
        if (!d.getBoolean("PirHorn")) {
            d.putBoolean("PirHorn", true);
            sl.playSound(null, ship.getX(), surf, ship.getZ(), SoundEvents.RAID_HORN.value(), net.minecraft.sounds.SoundSource.HOSTILE, 8f, 0.7f);
            sl.playSound(null, ship.getX(), surf, ship.getZ(), SoundEvents.ELDER_GUARDIAN_CURSE, net.minecraft.sounds.SoundSource.HOSTILE, 3f, 0.6f);
        }
        if (ship.getY() < surf - 0.02) {
            // Climbs 0.075 blocks per tick without passing surf, and drifts 0.05 forward along the
            // heading; 8 blocks take about 107 ticks.
            double ny = Math.min(surf, ship.getY() + 0.075);
            double a = Math.toRadians(ship.getYRot());
            ship.setPos(ship.getX() - Math.sin(a) * 0.05, ny, ship.getZ() + Math.cos(a) * 0.05);
            // Proue cabrée tant qu'il reste de la hauteur à remonter, à plat en surface.
            float lift = (float) Mth.clamp((surf - ny) / 2.5, 0, 1);
            ship.setVisualPitch(36f * lift);
            // Gerbes à la proue à l'approche de la surface.
            if (surf - ny < 3.0 && t0 % 4 == 0) {
                // Local point 5 blocks toward +Z, used as the bow for the splash.
                Vec3 bow = ship.toWorld(0, 0, 5);
                sl.sendParticles(ParticleTypes.SPLASH, bow.x, surf + 1, bow.z, 60, 1.5, 0.5, 1.5, 0.4);
                sl.sendParticles(ParticleTypes.FALLING_WATER, bow.x, surf + 3, bow.z, 30, 1.5, 1.5, 1.5, 0);
            }
            return true;
        }
        // Snaps exactly to the surface and hands over to settle by creating PirSettle.
        ship.setPos(ship.getX(), surf, ship.getZ());
        d.remove("PirRising");
        d.putInt("PirSettle", 0); // léger amorti de tangage au retour à l'horizontale
        sl.playSound(null, ship.getX(), surf, ship.getZ(), SoundEvents.GENERIC_SPLASH, net.minecraft.sounds.SoundSource.HOSTILE, 4f, 0.5f);
        sl.playSound(null, ship.getX(), surf, ship.getZ(), SoundEvents.PLAYER_SPLASH_HIGH_SPEED, net.minecraft.sounds.SoundSource.HOSTILE, 4f, 0.6f);
        sl.sendParticles(ParticleTypes.SPLASH, ship.getX(), surf + 1, ship.getZ(), 200, r * 0.6, 0.5, r * 0.6, 0.5);
        return false;
    }

    /** Petit tangage d'amortissement juste après la remontée. */
    private static void settle(ShipEntity ship, CompoundTag d) {
        // Runs only while PirSettle exists; rising creates it.
        if (!d.contains("PirSettle")) return;
        int t = d.getInt("PirSettle");
        if (t > 30) { ship.setVisualPitch(0f); d.remove("PirSettle"); return; }
        // Pitch follows -7 * sin(pi * t / 30): 0 at t = 0, -7 at t = 15, back to 0 at t = 30, then
        // cleared on t = 31.
        ship.setVisualPitch((float) (-7.0 * Math.sin(t / 30.0 * Math.PI)));
        d.putInt("PirSettle", t + 1);
    }

    private static boolean leaving(ServerLevel sl, ShipEntity ship, CompoundTag d) {
        // Only the key's presence matters; once set, leaving runs until the ship is discarded.
        if (!d.contains("PirLeaving")) return false;
        ship.aiHelm = true; ship.aiTurn = 0; sails(ship, 0f);
        int t = d.getInt("PirLeaveT");
        d.putInt("PirLeaveT", t + 1);
        // Inclinaison qui s'accentue jusqu'à -30°.
        ship.setVisualPitch(-30f * (float) Mth.clamp(t / 35.0, 0, 1));
        double a = Math.toRadians(ship.getYRot());
        // Sinks 0.02 per tick for the first 20 ticks, then 0.06, while drifting forward 0.04 per
        // tick.
        ship.setPos(ship.getX() - Math.sin(a) * 0.04, ship.getY() - (t < 20 ? 0.02 : 0.06), ship.getZ() + Math.cos(a) * 0.04);
        if (t % 3 == 0) sl.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP, ship.getX(), d.getDouble("PirSurface") + 0.5, ship.getZ(), 20, ship.radius() * 0.4, 0.2, ship.radius() * 0.4, 0.2);
        if (t == 0) sl.playSound(null, ship.getX(), ship.getY(), ship.getZ(), SoundEvents.ELDER_GUARDIAN_CURSE, net.minecraft.sounds.SoundSource.HOSTILE, 3f, 0.5f);
        // With the 11-block threshold, about 0.4 blocks come in the first 20 ticks and the rest in
        // roughly 177 more.
        if (ship.getY() < d.getDouble("PirSurface") - DEPTH - 3) { disband(ship); ship.discard(); }
        return true;
    }

    // ---- Manning ---------------------------------------------------------------------

    private static void manning(ServerLevel sl, ShipEntity ship, CompoundTag d,
                                Map<String, PirateSkeleton> crew, Map<String, Object[]> slots, Posts posts, long now) {
        // First manning fills every empty post at no reserve cost; PirManned persists, so this
        // happens once per ship.
        if (!d.getBoolean("PirManned")) {
            for (var e : slots.entrySet())
                if (!crew.containsKey(e.getKey()))
                    crew.put(e.getKey(), spawn(sl, ship, (Role) e.getValue()[0], (int) e.getValue()[1], (Vec3) e.getValue()[2]));
            d.putBoolean("PirManned", true);
            return;
        }
        int reserve = d.getInt("PirReserve");
        // Helm wound: if dead, wait ~10s then spawn with the reserve.
        String helmTag = roleTag(Role.HELM, 0);
        if (!crew.containsKey(helmTag)) {
            // PirHelmDown records when the helm was first found missing, and the warning to
            // players within 48 blocks is sent only then.
            if (!d.contains("PirHelmDown")) {
                d.putLong("PirHelmDown", now);
                for (Player p : sl.getEntitiesOfClass(Player.class, new AABB(ship.position(), ship.position()).inflate(48)))
                    p.displayClientMessage(Component.literal("\u00A76Le timonier pirate est à terre : le navire dérive !"), true);
            }
            // The helm comes back after 200 ticks (10 seconds) if the reserve allows.
            if (reserve > 0 && now - d.getLong("PirHelmDown") > 200) {
                crew.put(helmTag, spawn(sl, ship, Role.HELM, 0, posts.helm()));
                reserve -= 1; d.putInt("PirReserve", reserve);
                d.remove("PirHelmDown");
            }
        } else d.remove("PirHelmDown");
        // Refill one open NON-helm slot every 300t while reserve lasts.
        if (reserve > 0 && now % 300 == 0)
            for (var e : slots.entrySet()) {
                if (crew.containsKey(e.getKey()) || e.getValue()[0] == Role.HELM) continue;
                if (reserve <= 0) break;
                crew.put(e.getKey(), spawn(sl, ship, (Role) e.getValue()[0], (int) e.getValue()[1], (Vec3) e.getValue()[2]));
                reserve -= 1; d.putInt("PirReserve", reserve);
                break;
            }
    }

    // ---- Walking helpers -------------------------------------------------------------

    private static void route(ShipNav nav, Walker w, Vec3 goal) {
        // Routes from the nav node nearest the goal; no node clears the path and leaves the walker
        // standing.
        BlockPos gn = nav.nearest(goal);
        if (gn == null) { w.path.clear(); return; }
        // Keeps the current path while the goal node is unchanged and either waypoints remain or
        // the walker already stands within 0.2 of it.
        if (gn.equals(w.goalNode) && (w.idx < w.path.size() || w.at.distanceTo(node(gn)) < 0.2)) return;
        w.goalNode = gn;
        w.path = nav.path(nav.nearest(w.at), gn);
        w.idx = 0;
        // When no path is found and the walker is not there yet, it walks straight to the goal
        // node.
        if (w.path.isEmpty() && w.at.distanceTo(node(gn)) > 0.2) w.path = new ArrayList<>(List.of(node(gn)));
    }

    /**
     * Standing point one block above a floor block, in local coordinates.
     */
    private static Vec3 node(BlockPos p) { return new Vec3(p.getX(), p.getY() + 1, p.getZ()); }

    /**
     * Moves toward the current waypoint by at most speed; the return value is the distance covered
     * and is used as stride.
     */
    private static float step(Walker w, double speed) {
        if (w.idx >= w.path.size()) return 0;
        Vec3 t = w.path.get(w.idx);
        Vec3 dl = t.subtract(w.at);
        double len = dl.length();
        // A vertical gap above 1.1 blocks slows the step to 0.1.
        double sp = Math.abs(dl.y) > 1.1 ? 0.1 : speed;
        // Example: a waypoint 0.1 away at speed 0.13 is reached this tick and idx advances; at 0.3
        // away the walker moves 0.13.
        if (len <= sp) { w.at = t; w.idx++; return (float) len; }
        w.at = w.at.add(dl.scale(sp / len));
        return (float) sp;
    }

    private static float yawToward(ShipEntity ship, Vec3 from, Vec3 to) {
        Vec3 a = ship.toWorld(from.x, from.y, from.z);
        Vec3 b = ship.toWorld(to.x, to.y, to.z);
        // Near-zero horizontal distance would give an undefined angle, so the ship's yaw is used.
        if (Math.abs(b.x - a.x) + Math.abs(b.z - a.z) < 1e-4) return ship.getYRot();
        return (float) Math.toDegrees(Math.atan2(b.z - a.z, b.x - a.x)) - 90f;
    }

    private static Vec3 idle(ShipNav nav, Walker w, Vec3 home, long now, ServerLevel sl) {
        if (now >= w.nextIdle) {
            // Re-decides every 80 to 239 ticks.
            w.nextIdle = now + 80 + sl.random.nextInt(160);
            // With no wander goal, there is a 2 in 3 chance to pick a random nav node on home's
            // level within Manhattan distance 3; with one, the goal is dropped, so the member
            // alternates between wandering and returning home.
            if (w.idleGoal == null && sl.random.nextInt(3) > 0) {
                List<BlockPos> near = new ArrayList<>();
                for (BlockPos p : nav.graph.keySet())
                    if (p.getY() + 1 == (int) Math.round(home.y) && Math.abs(p.getX() - home.x) + Math.abs(p.getZ() - home.z) <= 3)
                        near.add(p);
                if (!near.isEmpty()) w.idleGoal = node(near.get(sl.random.nextInt(near.size())));
            } else w.idleGoal = null;
        }
        return w.idleGoal != null ? w.idleGoal : home;
    }

    // ---- Bailer ----------------------------------------------------------------------

    /** États: 0 attente, 1 vers la soute, 2 puiser, 3 vers le bordage, 4 vidanger par-dessus bord. */
    private static Vec3 bailer(ServerLevel sl, ShipEntity ship, ShipNav nav, Posts posts,
                               PirateSkeleton s, Walker w, Vec3 home, long now) {
        ShipDamage dmg = ship.damage();
        // Hold spot from the nav graph between hold floor and deck floor; null means no hold.
        BlockPos hold = nav.holdSpot(dmg.holdFloor(), dmg.deckFloor());
        boolean water = dmg.water() > 0.01f;
        if (hold == null) {
            // Navire sans soute : il écope sur place et balance l'eau par-dessus bord.
            if (water && now % 60 == 11 && dmg.crewBail()) splashOverboard(sl, ship, w.at, s);
            return home;
        }
        Vec3 holdP = node(hold);
        switch (w.phase) {
            // Switching to phase 1 falls through to return home this tick; the hold is targeted
            // from the next tick.
            case 0 -> { if (water) { w.phase = 1; w.idleGoal = null; } else return idle(nav, w, home, now, sl); }
            // Reaching the hold within 0.25 starts a 24-tick scoop.
            case 1 -> { if (w.at.distanceTo(holdP) < 0.25) { w.phase = 2; w.timer = 24; } return holdP; }
            case 2 -> {
                // Timer values 24, 16 and 8 give three scoop swings before the timer runs out.
                if (w.timer % 8 == 0) {
                    s.swing(InteractionHand.MAIN_HAND);
                    Vec3 p = ship.toWorld(w.at.x, w.at.y + 0.2, w.at.z);
                    sl.sendParticles(ParticleTypes.SPLASH, p.x, p.y, p.z, 10, 0.3, 0.05, 0.3, 0.1);
                    sl.playSound(null, p.x, p.y, p.z, SoundEvents.BUCKET_FILL, net.minecraft.sounds.SoundSource.HOSTILE, 0.6f, 1f);
                }
                // After scooping, the walker holds a water bucket for the walk to the rail.
                if (--w.timer <= 0) { w.phase = 3; s.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.WATER_BUCKET)); }
                return holdP;
            }
            case 3 -> {
                // Rail spot at deck level relative to the current position; with none found the
                // bailer heads home.
                BlockPos rail = nav.railSpot(posts.deckY(), w.at);
                Vec3 railP = rail == null ? home : node(rail);
                if (w.at.distanceTo(railP) < 0.25) { w.phase = 4; w.timer = 12; }
                return railP;
            }
            case 4 -> {
                // The dump happens once, on the first tick of phase 4, when the timer is still 12.
                if (w.timer == 12) {
                    s.swing(InteractionHand.MAIN_HAND);
                    dmg.crewBail();
                    splashOverboard(sl, ship, w.at, s);
                    s.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BUCKET));
                }
                // After 12 ticks it goes back to the hold if water remains, or waits in phase 0.
                if (--w.timer <= 0) w.phase = dmg.water() > 0.01f ? 1 : 0;
                return w.at;
            }
            // Any unknown phase resets the cycle.
            default -> w.phase = 0;
        }
        return home;
    }

    private static void splashOverboard(ServerLevel sl, ShipEntity ship, Vec3 local, PirateSkeleton s) {
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        for (BlockPos p : ship.blocks.keySet()) { minX = Math.min(minX, p.getX()); maxX = Math.max(maxX, p.getX()); }
        // Splashes past the nearer side of the hull along local X: with blocks from -3 to 3, a
        // bailer at x = 1 splashes at 4.2.
        double x = local.x >= (minX + maxX) / 2.0 ? maxX + 1.2 : minX - 1.2; // bordage le plus proche
        Vec3 side = ship.toWorld(x, local.y + 0.5, local.z);
        sl.sendParticles(ParticleTypes.SPLASH, side.x, side.y, side.z, 24, 0.3, 0.1, 0.3, 0.25);
        sl.sendParticles(ParticleTypes.FALLING_WATER, side.x, side.y, side.z, 14, 0.2, 0.3, 0.2, 0);
        sl.playSound(null, side.x, side.y, side.z, SoundEvents.BUCKET_EMPTY, net.minecraft.sounds.SoundSource.HOSTILE, 0.8f, 1f);
    }

    // ---- Rail / aiming ---------------------------------------------------------------

    private static Vec3 railToward(ShipNav nav, Posts posts, Vec3 tLocal, int idx) {
        // Positive local X counts as side 1, matching the star count in steer.
        int side = tLocal.x >= 0 ? 1 : -1;
        BlockPos best = null; double bd = Double.MAX_VALUE;
        // fan idx across z range
        double wantZ = Mth.clamp(tLocal.z, -4, 4) + ((idx % 3) - 1) * 2.5;
        for (BlockPos p : nav.graph.keySet()) {
            // Only nodes whose standing level is deckY to deckY + 2.
            if (p.getY() + 1 < posts.deckY() || p.getY() + 1 > posts.deckY() + 2) continue;
            // Lower is better: X toward the target's side is weighted 3, plus Z mismatch. Side 1,
            // node (3, z 1), wantZ 2.5 gives -9 + 1.5 = -7.5.
            double sc = (-p.getX() * side) * 3 + Math.abs(p.getZ() - wantZ);
            if (sc < bd) { bd = sc; best = p; }
        }
        // Without any deck node, the archer goes to the helm post.
        return best == null ? posts.helm() : node(best);
    }

    private static Vec3 nearestStand(ShipNav nav, BlockPos target) {
        Vec3 best = null; double bd = Double.MAX_VALUE;
        for (BlockPos p : nav.graph.keySet()) {
            // Squared distance from the block above the node to the target block.
            double dd = p.above().distSqr(target);
            if (dd < bd) { bd = dd; best = node(p); }
        }
        return best;
    }

    // ---- Targeting & steering --------------------------------------------------------

    private static Player target(ServerLevel sl, ShipEntity ship) {
        // Nearest player within SIGHT; spectators, the dead, creative players without the
        // pirate_cible tag and anyone more than 14 blocks above the ship are skipped.
        Player best = null; double bd = SIGHT * SIGHT;
        for (Player p : sl.players()) {
            if (p.isSpectator() || !p.isAlive()) continue;
            if (p.isCreative() && !p.getTags().contains("pirate_cible")) continue;
            if (p.getY() > ship.getY() + DEPTH + 6.0) continue;
            double dd = p.distanceToSqr(ship);
            if (dd < bd) { bd = dd; best = p; }
        }
        return best;
    }

    private static void steer(ServerLevel sl, ShipEntity ship, CompoundTag d, boolean helmAlive,
                              Player target, Posts posts, Map<String, PirateSkeleton> crew) {
        // The AI holds the helm every fighting tick; without a helmsman the ship stops turning and
        // folds its sails.
        ship.aiHelm = true;
        if (!helmAlive) { ship.aiTurn = 0; sails(ship, 0f); return; }
        long now = sl.getGameTime();
        String mode = d.getString("PirMode");
        if (mode.isEmpty()) mode = "patrouille";
        double sx = ship.getX(), sz = ship.getZ();
        double desired;
        float deploy;
        if (target == null) {
            if (!mode.equals("patrouille")) mode = "patrouille";
            double hx = d.getDouble("PirHomeX"), hz = d.getDouble("PirHomeZ");
            // New patrol waypoint when none exists, when within 16 blocks of it, or after 1400
            // ticks; it lies 50 to 99 blocks from home at a random angle.
            if (!d.contains("PirWX") || Math.hypot(d.getDouble("PirWX") - sx, d.getDouble("PirWZ") - sz) < 16 || now - d.getLong("PirWT") > 1400) {
                double a = sl.random.nextDouble() * Math.PI * 2, r = 50 + sl.random.nextInt(50);
                d.putDouble("PirWX", hx + Math.cos(a) * r); d.putDouble("PirWZ", hz + Math.sin(a) * r); d.putLong("PirWT", now);
            }
            desired = bearing(sx, sz, d.getDouble("PirWX"), d.getDouble("PirWZ"));
            deploy = 0.7f;
        } else {
            double tx = target.getX(), tz = target.getZ();
            double vx = 0, vz = 0;
            if (d.contains("PirTX")) {
                // Target velocity per tick, smoothed as 0.3 of the latest displacement plus 0.7 of
                // the previous estimate.
                vx = (tx - d.getDouble("PirTX")) * 0.3 + d.getDouble("PirTVX") * 0.7;
                vz = (tz - d.getDouble("PirTZ")) * 0.3 + d.getDouble("PirTVZ") * 0.7;
            }
            d.putDouble("PirTX", tx); d.putDouble("PirTZ", tz); d.putDouble("PirTVX", vx); d.putDouble("PirTVZ", vz);
            double tspeed = Math.hypot(vx, vz);
            double dist = Math.hypot(tx - sx, tz - sz);
            double brg = bearing(sx, sz, tx, tz);
            int side = d.contains("PirSide") ? d.getInt("PirSide") : 1;
            // Every 100 ticks the fighting side becomes the one with more manned cannons; a tie
            // keeps the previous side.
            if (now % 100 == 0) {
                int port = 0, star = 0;
                for (int i = 0; i < posts.cannons().size(); i++)
                    if (crew.containsKey(roleTag(Role.GUNNER, i))) {
                        if (posts.cannons().get(i).getX() >= 0) star++; else port++;
                    }
                if (star != port) side = star > port ? 1 : -1;
            }
            d.putInt("PirSide", side);
            float water = ship.damage().water();
            // Water above 0.45 forces a retreat, timestamped once on entry.
            if (water > 0.45f && !mode.equals("retraite")) { mode = "retraite"; d.putLong("PirModeT", now); }
            Vec3 tl = ship.toLocal(target.position());
            // Angle of the target in local space with X mirrored by side; 0 means straight abeam
            // on the fighting side.
            double abeam = Math.toDegrees(Math.atan2(tl.z, tl.x * side));
            // The target counts as aboard if a ship block lies 0.6 or 1.6 below its feet.
            boolean tBoarded = ship.blockAtLocal(tl.x, tl.y - 0.6, tl.z) != null
                || ship.blockAtLocal(tl.x, tl.y - 1.6, tl.z) != null;
            if (tBoarded) mode = "abordé";
            else if (mode.equals("abordé")) { mode = "virement"; d.putLong("PirModeT", now); }
            switch (mode) {
                case "abordé" -> { desired = ship.getYRot(); deploy = 0.25f; }
                case "retraite" -> {
                    // Flees directly away at full sail; after 400 ticks or once water drops below
                    // 0.15, it approaches again.
                    desired = brg + 180; deploy = 1.0f;
                    if (now - d.getLong("PirModeT") > 400 || water < 0.15f) { mode = "approche"; d.putLong("PirModeT", now); }
                }
                case "virement" -> {
                    // S'écarte de la cible en biais avant de revenir à l'approche.
                    desired = brg + 180 - side * 50;
                    deploy = 0.9f;
                    // Returns to approach once more than 34 blocks off after 100 ticks, or after
                    // 260 ticks in any case.
                    if ((dist > PASS + 20 && now - d.getLong("PirModeT") > 100) || now - d.getLong("PirModeT") > 260) {
                        mode = "approche"; d.putLong("PirModeT", now);
                    }
                }
                case "bord" -> {
                    // Bord à bord : en travers de la cible, voiles presque carguées, tant
                    // qu'elle reste lente et à bonne distance de tir.
                    desired = brg + side * 90;
                    deploy = 0.12f;
                    // Breaks off when the target moves faster than 0.08 per tick, leaves the 8 to
                    // 26 block band, or after 300 ticks.
                    if (tspeed > 0.08 || dist > PASS + 12 || dist < PASS - 6 || now - d.getLong("PirModeT") > 300) {
                        mode = "virement"; d.putLong("PirModeT", now);
                    }
                }
                case "passe" -> {
                    // Distance 18 gives anchor 10 and a course of bearing + side * 80, edging
                    // closer; distance 10 gives -10 and 100, edging away; clamped to 25 degrees.
                    double anchor = Mth.clamp((dist - PASS) * 2.5, -25, 25);
                    desired = brg + side * (90 - anchor);
                    deploy = 0.55f;
                    if (dist < PASS - 6) { mode = "virement"; d.putLong("PirModeT", now); }
                    else if (Math.abs(abeam) > 75 || dist > PASS + 22) { mode = abeam < -75 ? "virement" : "approche"; d.putLong("PirModeT", now); }
                    else if (tspeed < 0.04 && Math.abs(abeam) < 30 && dist < PASS + 8 && now - d.getLong("PirModeT") > 60) {
                        mode = "bord"; d.putLong("PirModeT", now);
                    }
                }
                default -> {
                    mode = "approche";
                    // Lead time in ticks: distance / 0.25 capped at 40, times 0.6; 8 blocks give
                    // 19.2, anything from 10 blocks on gives 24.
                    double lead = Math.min(40, dist / 0.25) * 0.6;
                    double px = tx + vx * lead, pz = tz + vz * lead;
                    double ax = sx - px, az = sz - pz;
                    double al = Math.max(0.001, Math.hypot(ax, az));
                    // Offset PASS blocks perpendicular to the line from target to ship, on the
                    // fighting side, so the ship aims to pass alongside instead of ramming.
                    double ox = (-az / al) * PASS * side, oz = (ax / al) * PASS * side;
                    desired = bearing(sx, sz, px + ox, pz + oz);
                    deploy = 1f;
                    // Within 30 blocks and no more than 70 degrees off abeam, the approach becomes
                    // a pass.
                    if (dist < PASS + 16 && Math.abs(abeam) < 70) { mode = "passe"; d.putLong("PirModeT", now); }
                }
            }
        }
        // Bloqué : virage forcé.
        if (now % 100 == 0) {
            // Less than 0.5 blocks moved over 100 ticks with sails above 0.3 marks the ship as
            // stuck.
            double mx = sx - d.getDouble("PirLastX"), mz = sz - d.getDouble("PirLastZ");
            if (mx * mx + mz * mz < 0.25 && deploy > 0.3f) d.putLong("PirStuck", now);
            d.putDouble("PirLastX", sx); d.putDouble("PirLastZ", sz);
        }
        // For 80 ticks after being stuck, it steers 120 degrees off its heading at 0.6 sail.
        if (now - d.getLong("PirStuck") < 80) { desired = ship.getYRot() + 120.0f; deploy = 0.6f; }
        d.putString("PirMode", mode);
        float diff = Mth.wrapDegrees((float) desired - ship.getYRot());
        // Proportional turn, full rate from 25 degrees off; a 10 degree difference gives aiTurn
        // -0.4.
        ship.aiTurn = Mth.clamp(-diff / 25f, -1f, 1f);
        sails(ship, deploy);
    }

    private static double bearing(double x, double z, double tx, double tz) {
        // Same yaw convention as yawToward: 0 faces +Z.
        return Math.toDegrees(Math.atan2(tz - z, tx - x)) - 90.0;
    }

    private static void loot(ServerLevel sl, ShipEntity ship) {
        // Drops at the stored surface plus 1 when known, else 2 above the ship.
        double y = ship.getPersistentData().contains("PirSurface") ? ship.getPersistentData().getDouble("PirSurface") + 1.0 : ship.getY() + 2.0;
        for (ItemStack s : Butin.roll(sl, Butin.NAVIRE_PIRATE, ship.position(), null)) {
            // Each stack spawns within 2 blocks of the ship's centre on X and Z and pops upward at
            // 0.2.
            ItemEntity ie = new ItemEntity(sl, ship.getX() + (sl.random.nextDouble() - 0.5) * 4, y,
                ship.getZ() + (sl.random.nextDouble() - 0.5) * 4, s);
            ie.setDeltaMovement(0, 0.2, 0);
            sl.addFreshEntity(ie);
        }
    }

    private static void sails(ShipEntity ship, float v) {
        // Moves deployment by at most 0.05 per call and ignores gaps under 0.05; from 0.2 toward 1
        // the next value is 0.25.
        if (Math.abs(ship.deploy() - v) < 0.05f) return;
        float step = ship.deploy() + Mth.clamp(v - ship.deploy(), -0.05f, 0.05f);
        boolean any = false;
        for (ShipRigging.Mast m : ShipRigging.masts(ship.blocks)) { ship.setDeploy(m.foot(), step); any = true; }
        // Ships without masts get a single deployment value instead of per-mast ones.
        if (!any) ship.setDeploy(step);
    }
}

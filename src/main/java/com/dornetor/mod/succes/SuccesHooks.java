/*
 * Feeds achievement counters in Succes from game events and from periodic polling. register
 * attaches listeners that add to counters as things happen. stats and jobs copy totals that
 * vanilla statistics, DungeonDiscovery, SpellTreeTabs and SurvieJobs already keep. everySecond,
 * expected once per second, measures sailing distance and detects falls into water beside a moving
 * ship. The static maps and set carry that per-second state between calls and are cleared per
 * player on logout, except ship positions, which are rebuilt on every pass.
 */
package com.dornetor.mod.succes;

import com.dornetor.mod.dungeon.DungeonDiscovery;
import com.dornetor.mod.entity.CustomMobEntity;
import com.dornetor.mod.entity.KrakenEntity;
import com.dornetor.mod.farming.ElvaniaCropBlock;
import com.dornetor.mod.gear.SpellTreeTabs;
import com.dornetor.mod.server.survie.SurvieJobs;
import com.dornetor.mod.ship.PirateSkeleton;
import com.dornetor.mod.ship.ShipEntity;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.AnimalTameEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Branche les succès sur les événements existants (un listener par type). */
final class SuccesHooks {
    private SuccesHooks() {}

    /**
     * Player UUID to the x and z of the ship they were steering at the previous everySecond call;
     * present only while the player holds the helm.
     */
    private static final Map<UUID, double[]> HELM = new HashMap<>();
    /**
     * Fraction of a block sailed but not yet credited, so slow sailing still adds up over time.
     */
    private static final Map<UUID, Double> SEA = new HashMap<>();
    /**
     * Ship UUID to its position at the previous everySecond call, kept only for ships that were
     * near some player then.
     */
    private static final Map<UUID, Vec3> SHIPS = new HashMap<>();
    /**
     * Players who were in water without a vehicle at the previous call, so a fall is credited on
     * entering the water and not for every second spent swimming.
     */
    private static final Set<UUID> WET = new HashSet<>();
    private static final ZoneId PARIS = ZoneId.of("Europe/Paris");

    static void register() {
        var b = NeoForge.EVENT_BUS;
        // Death and break listeners run at LOW priority, after normal and higher priority
        // listeners have handled the event.
        b.addListener(EventPriority.LOW, SuccesHooks::onDeath);
        b.addListener(EventPriority.LOW, SuccesHooks::onBreak);
        b.addListener(SuccesHooks::onCraft);
        b.addListener(SuccesHooks::onEat);
        b.addListener(SuccesHooks::onTame);
        b.addListener(SuccesHooks::onLogout);
    }

    private static void onDeath(LivingDeathEvent e) {
        LivingEntity dead = e.getEntity();
        // Counting happens only on the server, where the ServerLevel is also needed for addNear.
        if (!(dead.level() instanceof ServerLevel sl)) return;
        if (dead instanceof ServerPlayer) return; // la mort du joueur = stat du vanilla
        // A kill is credited only when the damage source's causing entity is a player; other
        // deaths still reach the area-wide checks below.
        ServerPlayer killer = e.getSource().getEntity() instanceof ServerPlayer sp ? sp : null;
        if (killer != null) {
            // Either the tag or the custom mob type makes an entity elite.
            boolean elite = dead.getTags().contains("elvania_elite")
                    || (dead instanceof CustomMobEntity cm && cm.getMobType().isElite());
            if (elite) Succes.add(killer, "elites", 1);
            if (dead instanceof PirateSkeleton) Succes.add(killer, "pirates", 1);
        }
        // événements mondiaux : crédit à quiconque est dans le secteur
        if (dead instanceof KrakenEntity) Succes.addNear(sl, dead.position(), 96, "kraken", 1);
        // The first matching boss tag ends the loop, so a mob carrying both tags credits only one
        // counter. Dungeon bosses credit players within 48 blocks, the other boss tag within 64.
        for (String t : dead.getTags()) {
            if (t.startsWith("donjon_boss_")) {
                Succes.addNear(sl, dead.position(), 48, "donjons", 1);
                break;
            }
            if (t.equals("faille_boss")) {
                Succes.addNear(sl, dead.position(), 64, "failles", 1);
                break;
            }
        }
    }

    private static void onBreak(BlockEvent.BreakEvent e) {
        if (!(e.getPlayer() instanceof ServerPlayer p)) return;
        BlockState s = e.getState();
        // Branches are exclusive and checked in order: crops, the two-block crop, ores, then logs;
        // anything else adds nothing.
        if (s.getBlock() instanceof CropBlock crop) {
            if (crop.isMaxAge(s)) Succes.add(p, "recolte", 1);
        } else if (s.getBlock() instanceof ElvaniaCropBlock) {
            // une moitié à la fois : on compte la base, une fois par plant
            if (s.getValue(ElvaniaCropBlock.AGE) >= 3
                    && s.getValue(ElvaniaCropBlock.HALF) == DoubleBlockHalf.LOWER) {
                Succes.add(p, "recolte", 1);
            }
        } else if (s.is(Tags.Blocks.ORES)) {
            Succes.add(p, "minerais", 1);
        } else if (s.is(BlockTags.LOGS)) {
            Succes.add(p, "bois", 1);
        }
    }

    private static void onCraft(PlayerEvent.ItemCraftedEvent e) {
        // Adds the crafted stack size with a floor of one: a stack of 4 adds 4, a stack reported
        // with count 0 still adds 1.
        if (e.getEntity() instanceof ServerPlayer p)
            Succes.add(p, "fabrique", Math.max(1, e.getCrafting().getCount()));
    }

    private static void onEat(LivingEntityUseItemEvent.Finish e) {
        if (e.getEntity() instanceof ServerPlayer p && e.getItem().has(DataComponents.FOOD))
            Succes.add(p, "repas", 1);
    }

    private static void onTame(AnimalTameEvent e) {
        if (e.getTamer() instanceof ServerPlayer p) Succes.add(p, "apprivoise", 1);
    }

    /**
     * Drops the player's sailing and water state so a later login starts with no stale helm
     * position, leftover fraction or wet flag.
     */
    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        UUID id = e.getEntity().getUUID();
        HELM.remove(id);
        SEA.remove(id);
        WET.remove(id);
    }

    /** Reporte les stats vanilla déjà tenues par le serveur. */
    static void stats(ServerPlayer p) {
        if (!Succes.counts(p)) return;
        ServerStatsCounter st = p.getStats();
        Succes.max(p, "tuer", st.getValue(Stats.CUSTOM.get(Stats.MOB_KILLS)));
        Succes.max(p, "mort", st.getValue(Stats.CUSTOM.get(Stats.DEATHS)));
        Succes.max(p, "peche", st.getValue(Stats.CUSTOM.get(Stats.FISH_CAUGHT)));
        // PLAY_TIME is in ticks; 1200 ticks are one minute at 20 ticks per second, so 36000 gives
        // 30.
        Succes.max(p, "minutes", st.getValue(Stats.CUSTOM.get(Stats.PLAY_TIME)) / 1200);
        // Summed as long so the total cannot overflow int; centimetres divided by 100 give whole
        // blocks, so 12345 cm gives 123.
        long walk = (long) st.getValue(Stats.CUSTOM.get(Stats.WALK_ONE_CM))
                + st.getValue(Stats.CUSTOM.get(Stats.SPRINT_ONE_CM))
                + st.getValue(Stats.CUSTOM.get(Stats.CROUCH_ONE_CM));
        Succes.max(p, "marche", walk / 100);
        long swim = (long) st.getValue(Stats.CUSTOM.get(Stats.SWIM_ONE_CM))
                + st.getValue(Stats.CUSTOM.get(Stats.WALK_UNDER_WATER_ONE_CM));
        Succes.max(p, "nage", swim / 100);
        Succes.max(p, "elevage", st.getValue(Stats.CUSTOM.get(Stats.ANIMALS_BRED)));
        Succes.max(p, "saut", st.getValue(Stats.CUSTOM.get(Stats.JUMP)));
        // Each external source has its own catch that swallows any Throwable, so a failure leaves
        // the other counters and the hour check running.
        try {
            Succes.max(p, "donjons_vus", DungeonDiscovery.seen(p.server, p.getUUID()).size());
        } catch (Throwable ignored) {}
        try {
            Succes.max(p, "sorts_appris", SpellTreeTabs.learned(p));
        } catch (Throwable ignored) {}
        // Sets the flag whenever stats runs during the 3 o'clock hour in Paris time, whatever the
        // server's own zone.
        if (ZonedDateTime.now(PARIS).getHour() == 3) Succes.flag(p, "nuit_blanche");
    }

    /** Niveaux des métiers : meilleur, nombre à 5 et à 10. */
    static void jobs(ServerPlayer p) {
        // Example: job levels 3, 7 and 12 give best 12, n5 2 and n10 1.
        int best = 0, n5 = 0, n10 = 0;
        for (SurvieJobs.Job j : SurvieJobs.Job.values()) {
            int l = SurvieJobs.level(p.getUUID(), j);
            best = Math.max(best, l);
            if (l >= 5) n5++;
            if (l >= 10) n10++;
        }
        Succes.max(p, "metier_max", best);
        Succes.max(p, "metiers_5", n5);
        Succes.max(p, "metiers_10", n10);
    }

    /** Appelé chaque seconde : distance parcourue à la barre et chute à l'eau près d'un navire. */
    static void everySecond(MinecraftServer server) {
        Map<UUID, Vec3> seen = new HashMap<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            UUID id = p.getUUID();
            // voile : distance à la barre
            if (p.getVehicle() instanceof ShipEntity ship && ship.getControllingPassenger() == p) {
                // The first second at the helm has no earlier position and only records one.
                double[] last = HELM.get(id);
                if (last != null) {
                    double d = Math.hypot(ship.getX() - last[0], ship.getZ() - last[1]);
                    if (d < 40.0) { // 40 ou plus en une seconde : saut de position, ignoré
                        // Adds the distance to the carried fraction and credits the whole part:
                        // 0.7 left plus 2.6 sailed gives 3.3, so 3 is added and 0.3 kept.
                        double acc = SEA.getOrDefault(id, 0.0) + d;
                        long whole = (long) acc;
                        SEA.put(id, acc - whole);
                        if (whole > 0) Succes.add(p, "mer", whole);
                    }
                }
                // Stored even after an ignored jump, so measuring resumes from the new spot.
                HELM.put(id, new double[]{ship.getX(), ship.getZ()});
            } else {
                // Leaving the helm forgets the position, so stepping back on does not credit the
                // gap.
                HELM.remove(id);
            }
            // tombé à l'eau
            boolean wet = p.isInWater() && p.getVehicle() == null;
            // Looks at every ship within 14 blocks of the player's box and records its current
            // position in seen for the next call.
            for (ShipEntity near : p.level().getEntitiesOfClass(ShipEntity.class, p.getBoundingBox().inflate(14))) {
                Vec3 before = SHIPS.get(near.getUUID());
                seen.put(near.getUUID(), near.position());
                // Needs all three: the player became wet this second, the ship was seen last
                // second, and it has moved more than 1.5 blocks since (2.25 is 1.5 squared). A
                // ship seen for the first time cannot trigger it.
                if (wet && !WET.contains(id) && before != null
                        && before.distanceToSqr(near.position()) > 2.25) {
                    Succes.flag(p, "tombe_a_leau");
                }
            }
            // Updated only after the ship loop, so the check above still reads last second's
            // state.
            if (wet) WET.add(id);
            else WET.remove(id);
        }
        // Replaced only after every player is processed, so all players in this pass compare
        // against the same earlier positions; ships no longer near anyone drop out.
        SHIPS.clear();
        SHIPS.putAll(seen);
    }
}

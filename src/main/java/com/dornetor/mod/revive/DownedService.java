/*
 * Turns a survival player's death into a downed state. The highest-priority death handler cancels
 * the death, pins health at one point, forces the swimming pose and starts a bleed-out countdown.
 * While a player is downed, damage to them is cancelled and mobs cannot newly target them. The
 * server tick handler re-applies pose, stillness and health every tick. Every 20 ticks it either
 * advances a revive that another player started by right-clicking, or takes one second off the
 * bleed-out. The downed map is the state all handlers share, and allowDeath lets the kill issued
 * by finish pass the death handler once.
 */
package com.dornetor.mod.revive;

import com.dornetor.mod.story.StoryNet;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

@EventBusSubscriber(modid = "foxdeathmod")
public final class DownedService {
    private DownedService() {}

    /**
     * Decremented once per 20-tick step, and not on steps where a revive advances, so it only runs
     * out after 60 non-revive steps.
     */
    private static final int BLEED_OUT_SECONDS = 60;
    private static final int REVIVE_SECONDS = 4;
    /**
     * Squared so it compares directly with distanceToSqr; this means a reach of 3 blocks.
     */
    private static final double REVIVE_RANGE_SQ = 3.0 * 3.0;
    private static final float REVIVE_HEALTH = 6.0f; // 3 cœurs

    /**
     * reviver is null when no revive is running, and reviveSecondsLeft only matters while it is
     * set.
     */
    private static final class State {
        int secondsLeft = BLEED_OUT_SECONDS;
        UUID reviver;
        int reviveSecondsLeft;
    }

    private static final Map<UUID, State> downed = new HashMap<>();
    /** mort réelle autorisée (timer écoulé ou abandon) : contourne l'interception. */
    private static final Set<UUID> allowDeath = new HashSet<>();
    /**
     * One counter is shared by all downed players, so every timer steps on the same tick, whenever
     * that player was downed.
     */
    private static int tickCounter;

    public static boolean isDowned(UUID id) {
        return downed.containsKey(id);
    }

    /** Intercepte la mort : retombée en syndrome au lieu de mourir. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        UUID id = p.getUUID();
        // remove both tests and consumes the flag, so only the one death after finish goes
        // through; any later death is intercepted again.
        if (allowDeath.remove(id)) return; // mort autorisée (timer écoulé)
        // A death event for a player already in the map is left uncancelled, so it proceeds
        // without resetting their timer.
        if (downed.containsKey(id)) return; // déjà syndromé
        if (p.isCreative() || p.isSpectator()) return; // jamais syndromé dans ces modes
        e.setCanceled(true);
        enterDowned(p);
    }

    private static void enterDowned(ServerPlayer p) {
        // A fresh State each time, so a player downed again restarts at 60 seconds with no
        // reviver.
        downed.put(p.getUUID(), new State());
        // 0,5 cœur pour rester vivant
        p.setHealth(1.0f);
        p.setForcedPose(net.minecraft.world.entity.Pose.SWIMMING);
        p.setDeltaMovement(0, 0, 0);
        // onChangeTarget only blocks new targets, so mobs already locked on must be cleared here.
        clearExistingTargets(p);
        sendHud(p, BLEED_OUT_SECONDS);
        shout(p, "§c» §f" + p.getGameProfile().getName() + " §7est à terre ! Va le relever.");
    }

    /** Les mobs proches perdent leur cible sur le syndromé. */
    private static void clearExistingTargets(ServerPlayer p) {
        net.minecraft.world.phys.AABB box = p.getBoundingBox().inflate(48);
        for (var m : p.level().getEntitiesOfClass(net.minecraft.world.entity.Mob.class, box)) {
            if (m.getTarget() == p) m.setTarget(null);
        }
    }

    /** Syndromé invulnérable aux dégâts. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent e) {
        if (e.getEntity() instanceof Player p && downed.containsKey(p.getUUID())) {
            e.setCanceled(true);
        }
    }

    /** Aucun mob ne peut viser un syndromé. */
    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent e) {
        if (e.getNewAboutToBeSetTarget() instanceof Player p
                && downed.containsKey(p.getUUID())) {
            e.setCanceled(true);
        }
    }

    /** Un autre joueur fait clic droit sur le syndromé : lance le relevage. */
    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract e) {
        if (e.getLevel().isClientSide()) return;
        if (!(e.getTarget() instanceof ServerPlayer target)) return;
        State st = downed.get(target.getUUID());
        if (st == null) return;
        // Cancelled even when the clicker cannot start a revive, so the ordinary interaction with
        // a downed player never happens.
        e.setCanceled(true);
        if (!(e.getEntity() instanceof ServerPlayer rescuer)) return;
        if (downed.containsKey(rescuer.getUUID())) return;
        // Repeated clicks by the current reviver do not restart the count; a different player
        // takes over and restarts it at 4.
        if (rescuer.getUUID().equals(st.reviver)) return;
        st.reviver = rescuer.getUUID();
        st.reviveSecondsLeft = REVIVE_SECONDS;
        rescuer.displayClientMessage(net.minecraft.network.chat.Component.literal(
                "§eRelevage de " + target.getGameProfile().getName() + "... reste à côté"), true);
    }

    /** Abandon volontaire. */
    public static void giveUp(UUID id) {
        ServerPlayer p = player(id);
        if (p != null && downed.containsKey(id)) finish(p);
    }

    /** Chaque tick : maintien de l'état couché + secondes. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        if (downed.isEmpty()) return;
        // Keys are copied because entries are removed inside both loops, directly or through
        // finish and revive.
        for (UUID id : new ArrayList<>(downed.keySet())) {
            ServerPlayer p = player(id);
            if (p == null) { downed.remove(id); continue; }
            p.setForcedPose(net.minecraft.world.entity.Pose.SWIMMING);
            p.setDeltaMovement(0, 0, 0);
            // Re-pinning every tick stops regeneration or healing from lifting a downed player
            // above one point.
            if (p.getHealth() != 1.0f) p.setHealth(1.0f);
        }
        // At 20 ticks per second this gives one step per second.
        if (++tickCounter < 20) return;
        tickCounter = 0;
        for (UUID id : new ArrayList<>(downed.keySet())) {
            ServerPlayer p = player(id);
            State st = downed.get(id);
            if (p == null || st == null) { downed.remove(id); continue; }
            // A running revive freezes the bleed-out; if advanceRevive reports an interruption,
            // the same step still costs a second.
            if (advanceRevive(p, st)) continue;
            st.secondsLeft--;
            sendHud(p, st.secondsLeft);
            if (st.secondsLeft <= 0) finish(p);
        }
    }

    /** @return true si un relevage est en cours (le timer de saignement est gelé). */
    private static boolean advanceRevive(ServerPlayer target, State st) {
        if (st.reviver == null) return false;
        ServerPlayer rescuer = player(st.reviver);
        // The rescuer must be online, not downed themselves, in the same level and within 3
        // blocks; otherwise the revive is dropped.
        boolean ok = rescuer != null
                && !downed.containsKey(rescuer.getUUID())
                && rescuer.level() == target.level()
                && rescuer.distanceToSqr(target) <= REVIVE_RANGE_SQ;
        if (!ok) {
            if (rescuer != null) rescuer.displayClientMessage(net.minecraft.network.chat.Component.literal(
                    "§cRelevage interrompu."), true);
            st.reviver = null;
            st.reviveSecondsLeft = 0;
            return false;
        }
        // Example: a click sets 4; the next steps show 3, 2, 1 and the fourth reaches 0 and
        // revives, so about four seconds of staying close.
        st.reviveSecondsLeft--;
        if (st.reviveSecondsLeft > 0) {
            rescuer.displayClientMessage(net.minecraft.network.chat.Component.literal(
                    "§eRelevage... " + st.reviveSecondsLeft + " s"), true);
            return true;
        }
        revive(target, rescuer);
        return true;
    }

    private static void revive(ServerPlayer p, ServerPlayer rescuer) {
        leaveDowned(p);
        // Capped at max health, so a player whose maximum is below 6 is not overfilled.
        p.setHealth(Math.min(REVIVE_HEALTH, p.getMaxHealth()));
        rescuer.displayClientMessage(net.minecraft.network.chat.Component.literal(
                "§a" + p.getGameProfile().getName() + " est relevé."), true);
    }

    /** Mort réelle autorisée. */
    private static void finish(ServerPlayer p) {
        // Must come before hurt: while the entry is in downed, onIncomingDamage would cancel the
        // kill.
        leaveDowned(p);
        // Set before hurt so the death event that follows is let through by onDeath instead of
        // downing the player again.
        allowDeath.add(p.getUUID());
        p.hurt(p.damageSources().genericKill(), Float.MAX_VALUE);
    }

    private static void leaveDowned(ServerPlayer p) {
        downed.remove(p.getUUID());
        p.setForcedPose(null);
        clearHud(p);
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent e) {
        onDisconnect(e.getEntity().getUUID());
    }

    /** Joueur parti : il sort de l'état syndromé et repart avec au plus 3 cœurs. */
    public static void onDisconnect(UUID id) {
        ServerPlayer p = player(id);
        // Both sets are cleared even when the player is no longer found, so no stale entry
        // outlives the session.
        downed.remove(id);
        allowDeath.remove(id);
        if (p != null) {
            p.setForcedPose(null);
            // A player leaving at one point, as every downed player is, is raised to min(6, max
            // health).
            if (p.getHealth() <= 1.0f) p.setHealth(Math.min(REVIVE_HEALTH, p.getMaxHealth()));
        }
    }

    /**
     * Null when no server is running or the player is not online; callers treat null as gone.
     */
    private static ServerPlayer player(UUID id) {
        var server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.getPlayerList().getPlayer(id);
    }

    // UI

    private static void sendHud(ServerPlayer p, int seconds) {
        JsonObject o = new JsonObject();
        // Clamped so the HUD never receives a negative count.
        o.addProperty("seconds", Math.max(0, seconds));
        StoryNet.send(p, "downed.set", o.toString());
    }

    private static void clearHud(ServerPlayer p) {
        StoryNet.send(p, "downed.clear", "{}");
    }

    private static void shout(ServerPlayer p, String msg) {
        var server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerPlayer other : server.getPlayerList().getPlayers()) {
            if (other == p || other.level() != p.level()) continue;
            // Same 48-block radius as clearExistingTargets, compared squared.
            if (other.distanceToSqr(p) <= 48 * 48) {
                other.sendSystemMessage(net.minecraft.network.chat.Component.literal(msg));
            }
        }
    }

    /** Fermeture serveur : on relâche tout proprement. */
    public static void shutdown() {
        // Iterates over a copy because entries are removed inside the loop; pose and HUD are reset
        // only for players still online.
        for (UUID id : new ArrayList<>(downed.keySet())) {
            ServerPlayer p = player(id);
            downed.remove(id);
            if (p != null) {
                p.setForcedPose(null);
                clearHud(p);
            }
        }
        allowDeath.clear();
    }

    public static boolean anyDowned() { return !downed.isEmpty(); }
}

/*
 * Decides on each ship tick whether a kraken attack starts, and registers an operator command that
 * forces one. shipTick checks in order: server side with a controlling passenger, MerEvents.kraken
 * allowing it, distance from the dock, no kraken already nearby, per-ship cooldown, deep water,
 * then a 1-in-60 roll. Only after all of these does it record the time and call
 * KrakenEntity.start. held() reports whether live tentacles are gripping a hull.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.ship.MerEvents;
import com.dornetor.mod.ship.ShipEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Kraken scheduler: depth + cooldown + odds → spawn the kraken. */
@EventBusSubscriber(modid = "foxdeathmod")
public final class KrakenEvent {
    private KrakenEvent() {}

    /**
     * Last trigger game time per ship UUID, held only in memory; entries are only ever added or
     * replaced.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();
    // 30 minutes in ticks
    private static final long COOLDOWN = 20L * 60L * 30L;

    /** Rolls the kraken for this ship. */
    public static void shipTick(ShipEntity s, BlockPos dock) {
        // Clients and ships without a controlling passenger never roll.
        if (!(s.level() instanceof ServerLevel sl) || s.getControllingPassenger() == null) return;
        if (!MerEvents.kraken(s)) return;
        // never within 96 blocks of the dock
        if (dock != null && dock.distSqr(s.blockPosition()) < 96.0 * 96.0) return;
        if (busy(s)) return;
        long now = sl.getGameTime();
        Long last = LAST.get(s.getUUID());
        // Game time counts world ticks, e.g. a ship that triggered at 10000 can roll again from
        // 46000.
        if (last != null && now - last < COOLDOWN) return;
        if (depth(sl, s.blockPosition()) < 12) return; // must be over deep water
        if (sl.random.nextInt(60) != 0) return;        // 1-in-60 roll once the cooldown is over
        // The cooldown starts as soon as the roll succeeds, before the kraken is spawned.
        LAST.put(s.getUUID(), now);
        KrakenEntity.start(sl, s);
    }

    /** A Kraken boss is already out near this hull. */
    static boolean busy(ShipEntity s) {
        // Any kraken within 96 blocks of the hull's box counts, which also keeps the command from
        // stacking bosses.
        return !s.level().getEntitiesOfClass(KrakenEntity.class,
                s.getBoundingBox().inflate(96.0)).isEmpty();
    }

    /** A kraken is holding the hull — any live tentacle not in state 2 near the ship. */
    public static boolean held(ShipEntity s) {
        // The search reaches the ship radius plus 6 blocks horizontally and 12 blocks vertically.
        float r = s.radius() + 6f;
        for (KrakenTentacleEntity t : s.level().getEntitiesOfClass(KrakenTentacleEntity.class,
                s.getBoundingBox().inflate(r, 12, r)))
            if (t.isAlive() && t.state() != 2) return true;
        return false;
    }

    /** Water blocks under the position down to the seabed, searched 40 blocks deep (0 = over land). */
    private static int depth(ServerLevel sl, BlockPos p) {
        // Counts from the ship's own block down at most 40 blocks, skipping non-water above the
        // first water; the first solid block after water ends the count, e.g. 15 water blocks over
        // sand give 15, which passes the 12 minimum.
        int n = 0;
        BlockPos.MutableBlockPos m = p.mutable();
        for (int y = p.getY(); y > p.getY() - 40; y--) {
            m.setY(y);
            if (sl.getFluidState(m).is(Fluids.WATER)) n++;
            else if (n > 0 && !sl.getBlockState(m).isAir()) break; // hit the seabed
        }
        return n;
    }

    /** /kraken — summon the kraken at the player's nearest ship within 64 blocks, op only.
     *  Bypasses the cooldown + roll. */
    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent e) {
        e.getDispatcher().register(Commands.literal("kraken")
                .requires(s -> s.hasPermission(2))
                .executes(c -> {
                    // Throws a command failure if the source is not a player.
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    ShipEntity best = null;
                    double bd = 64.0 * 64.0;
                    for (ShipEntity s : p.level().getEntitiesOfClass(ShipEntity.class,
                            p.getBoundingBox().inflate(64, 64, 64)))
                        if (s.distanceToSqr(p) < bd) { best = s; bd = s.distanceToSqr(p); }
                    if (best == null) {
                        p.displayClientMessage(Component.literal("§cAucun navire à moins de 64 blocs (mets-en un à l'eau)"), false);
                        return 0;
                    }
                    if (busy(best)) {
                        p.displayClientMessage(Component.literal("§cUn kraken est déjà là"), false);
                        return 0;
                    }
                    // Skips the cooldown, dock, depth and roll checks, but not busy(), and records
                    // no cooldown time.
                    KrakenEntity.start((ServerLevel) p.level(), best);
                    return 1;
                }));
    }
}

/*
 * Re-runs the server's entity tracking of one entity for one player, so a change in whether that
 * player may see it takes effect without respawning. The main path reaches the chunk map's private
 * entityMap and the tracked entry's updatePlayer method by reflection and caches both in static
 * fields on first use. Any reflection failure sets broken and logs once. From then on every call
 * uses fallback, which either sends a remove packet or pairs the entity again, depending on
 * broadcastToPlayer.
 */
package com.dornetor.mod.entity.npc;

import java.lang.reflect.Field;

import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class NpcTracking {

    /**
     * Reflective handles cached after the first successful lookup and reused by every later call.
     */
    private static Field entityMap;
    private static java.lang.reflect.Method updatePlayer;
    /**
     * Set on the first failure and never cleared, so the reflective path is abandoned for the rest
     * of the run.
     */
    private static boolean broken;

    private NpcTracking() {
    }

    public static void refresh(Entity e, ServerPlayer p) {
        if (e == null || p == null || e.isRemoved()
                || !(e.level() instanceof ServerLevel lv)) {
            return;
        }

        // Tracking is per level, so a player in another level has nothing to refresh.
        if (p.level() != lv) {
            return;
        }
        if (!broken) {
            Object tracked = tracked(lv, e);
            // tracked() may itself set broken, so the flag is checked again before updatePlayer is
            // used.
            if (!broken) {
                // No entry means the level is not tracking this entity, so there is nothing to
                // update.
                if (tracked == null) {
                    return;
                }
                try {
                    updatePlayer.invoke(tracked, p);
                    return;
                } catch (Throwable t) {
                    fail(t);
                }
            }
        }
        fallback(lv, e, p);
    }

    /** Rejoue le suivi pour tous les joueurs du niveau. */
    public static void refreshAll(Entity e) {
        if (e == null || e.isRemoved() || !(e.level() instanceof ServerLevel lv)) {
            return;
        }
        for (ServerPlayer p : new java.util.ArrayList<>(lv.players())) {
            refresh(e, p);
        }
    }

    /** Retire le viewer puis rejoue le suivi pour tous les joueurs. */
    public static void showToAll(FoxNpcEntity n) {
        if (n == null || n.viewer() == null) {
            return;
        }
        // The viewer is cleared before refreshing, so each player's re-evaluation sees the new
        // state.
        n.setViewer(null);
        refreshAll(n);
    }

    /**
     * Repli sans réflexion : pour un joueur qui suit déjà l'entité, la retire
     * ou la rejoue selon {@code broadcastToPlayer}.
     */
    private static void fallback(ServerLevel lv, Entity e, ServerPlayer p) {
        try {
            ServerChunkCache cache = lv.getChunkSource();
            // Only players the chunk map already counts as watching the entity are touched.
            if (!cache.chunkMap.getPlayersWatching(e).contains(p)) {
                return;
            }
            if (!e.broadcastToPlayer(p)) {
                p.connection.send(new ClientboundRemoveEntitiesPacket(e.getId()));
            } else {
                // A throwaway ServerEntity with a no-op broadcast consumer is built only to send
                // this one player the entity's pairing packets again.
                new ServerEntity(lv, e, e.getType().updateInterval(),
                        e.getType().trackDeltas(), pkt -> {
                }).addPairing(p);
            }
        } catch (Throwable t) {
            System.out.println("[DorneTorMod/NpcTracking] repli impossible pour "
                    + e + " : " + t);
        }
    }

    /** Le {@code TrackedEntity} de l'entité dans le suivi du niveau, ou null. */
    private static Object tracked(ServerLevel lv, Entity e) {
        try {
            if (entityMap == null) {
                Field f = ChunkMap.class.getDeclaredField("entityMap");
                f.setAccessible(true);
                entityMap = f;
            }
            @SuppressWarnings("unchecked")
            var map = (it.unimi.dsi.fastutil.ints.Int2ObjectMap<Object>)
                    entityMap.get(lv.getChunkSource().chunkMap);
            Object te = map.get(e.getId());
            // updatePlayer is resolved from the runtime class of the first live entry found, then
            // reused for all entities.
            if (te != null && updatePlayer == null) {
                java.lang.reflect.Method m = te.getClass()
                        .getDeclaredMethod("updatePlayer", ServerPlayer.class);
                m.setAccessible(true);
                updatePlayer = m;
            }
            return te;
        } catch (Throwable t) {
            fail(t);
            return null;
        }
    }

    private static void fail(Throwable t) {
        if (broken) {
            return;
        }
        broken = true;
        System.out.println("[DorneTorMod/NpcTracking] suivi des entités inaccessible ("
                + t + ") : solution de repli");
    }
}

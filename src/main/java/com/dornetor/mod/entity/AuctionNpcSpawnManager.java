/*
 * Spawns and removes the auction NPC on the running server, keeping a static map from a
 * caller-chosen id to the runtime entity id of the NPC it created. spawn first despawns the id's
 * previous NPC, resolves the level, loads the target chunk, discards any auction NPC close by,
 * then adds a new one and records it. despawn and despawnAll work through that map, while clearAll
 * ignores it and discards every auction NPC in every level.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.FoxEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Source de vérité du PNJ de l'hôtel des ventes : associe chaque id à l'identifiant d'entité
 * du PNJ vivant.
 *
 * {@link #spawn} remplace toujours l'ancien PNJ du même id et supprime les PNJ déjà présents à
 * proximité immédiate, pour ne jamais empiler de doublons au même endroit.
 */
public final class AuctionNpcSpawnManager {

    /**
     * Values come from getId, so they are looked up per level in despawn and only mean something
     * within the current server session.
     */
    private static final Map<String, Integer> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Half-width of the dedup box: spawning at (10, 64, 10) discards auction NPCs intersecting the
     * box from (8, 62, 8) to (12, 66, 12).
     */
    private static final double DEDUP_RADIUS = 2.0;

    private AuctionNpcSpawnManager() {}

    public static boolean spawn(String id, String worldName, double x, double y, double z, float yaw) {
        // Removing first means a repeated spawn for the same id leaves a single NPC even when the
        // new position is elsewhere.
        despawn(id);

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return false;

        ServerLevel level = null;
        for (ServerLevel l : server.getAllLevels()) {
            // Only the path of the dimension key is compared, ignoring its namespace; an unmatched
            // name falls back to the overworld.
            if (l.dimension().location().getPath().equals(worldName)) { level = l; break; }
        }
        if (level == null) level = server.overworld();

        // Forces the chunk at the target position to load so the nearby search below can see
        // existing NPCs there.
        level.getChunk(BlockPos.containing(x, y, z));

        AABB dedupArea = new AABB(x - DEDUP_RADIUS, y - DEDUP_RADIUS, z - DEDUP_RADIUS,
                x + DEDUP_RADIUS, y + DEDUP_RADIUS, z + DEDUP_RADIUS);
        for (AuctionNpcEntity old : level.getEntitiesOfClass(AuctionNpcEntity.class, dedupArea)) {
            old.discard();
        }

        AuctionNpcEntity npc = new AuctionNpcEntity(FoxEntities.AUCTION_NPC.get(), level);
        npc.moveTo(x, y, z, yaw, 0);
        // On failure the previous NPC is already gone and nothing is recorded for the id.
        if (!level.addFreshEntity(npc)) return false;
        ACTIVE.put(id, npc.getId());
        return true;
    }

    /**
     * Returns true only when the id was known and its entity was found in some level; the id
     * leaves the map even when no entity is found.
     */
    public static boolean despawn(String id) {
        Integer entityId = ACTIVE.remove(id);
        if (entityId == null) return false;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return false;
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(entityId);
            if (entity != null) {
                entity.discard();
                return true;
            }
        }
        return false;
    }

    public static void despawnAll() {
        // Iterates over a copy because despawn removes keys from ACTIVE during the loop.
        for (String id : List.copyOf(ACTIVE.keySet())) despawn(id);
    }

    public static boolean clearAll() {
        ACTIVE.clear();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return false;
        for (ServerLevel level : server.getAllLevels()) {
            List<Entity> entities = new ArrayList<>();
            // The entity sequence is copied into a list before discarding so removals do not alter
            // what is being iterated.
            level.getAllEntities().forEach(entities::add);
            for (Entity entity : entities) {
                if (entity instanceof AuctionNpcEntity) entity.discard();
            }
        }
        return true;
    }
}

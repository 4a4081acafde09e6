/*
 * Records, for each owner UUID and slot pair, the runtime entity id of the Cubee spawned for it,
 * so that replacing or removing a Cubee touches only that pair's entity. spawn always despawns the
 * pair's previous entry first, builds a tamed CubeeEntity at the owner, and records the new id
 * only if the level accepts the entity. find, isTracked and despawn resolve that id by searching
 * every server level, because the map does not store a dimension. clearAll empties the map and
 * then sweeps all levels for owned or show-tagged Cubees, which also removes entities the map
 * never tracked.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.FoxEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Spawn/despawn des Cubees en monde : la map sait quelle entité représente chaque slot
 * d'un joueur, pour ne supprimer que celle-là (et pas le Cubee d'un autre slot ou d'un
 * autre joueur).
 */
public final class CubeeSpawnManager {

    /** "uuid:slot" -> id d'entité vivante de ce Cubee en monde (absent si aucun). */
    private static final Map<String, Integer> ACTIVE = new ConcurrentHashMap<>();

    /**
     * Static-only holder; never instantiated.
     */
    private CubeeSpawnManager() {}

    /**
     * The slot number is appended as decimal text, so an owner with slot 2 maps to "<uuid>:2", and
     * slots 1 and 2 of the same owner never collide.
     */
    private static String key(UUID ownerUuid, int slot) {
        return ownerUuid + ":" + slot;
    }

    /** Spawn (ou remplace) le Cubee du slot donné au côté du joueur, avec ses stats. */
    public static boolean spawn(UUID ownerUuid, String cubeeId, int slot, String rarity,
                                Map<String, Integer> stats, int instanceId) {
        // With no running server or an offline owner, it returns false before touching the
        // existing entry.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return false;
        ServerPlayer owner = server.getPlayerList().getPlayer(ownerUuid);
        if (owner == null) return false;

        // Removing the previous entity first keeps at most one tracked Cubee per pair; its map
        // entry is dropped even if that entity can no longer be found.
        despawn(ownerUuid, slot);

        ServerLevel level = owner.serverLevel();
        CubeeEntity cubee = new CubeeEntity(FoxEntities.CUBEE.get(), level);
        cubee.setModelId(cubeeId);
        cubee.setSlot(slot);
        cubee.setRarity(rarity);
        cubee.setStats(stats);
        cubee.setInstanceId(instanceId);
        cubee.moveTo(owner.getX(), owner.getY(), owner.getZ(), owner.getYRot(), 0f);
        cubee.setOwnerUUID(ownerUuid);
        cubee.setTame(true, false);
        // If the level rejects the entity, the pair stays untracked, because despawn above already
        // removed the old entry, and the caller gets false.
        if (!level.addFreshEntity(cubee)) return false;

        // Only the numeric id is stored, so later lookups go back through the levels and yield
        // nothing once the entity is gone.
        ACTIVE.put(key(ownerUuid, slot), cubee.getId());
        return true;
    }

    /** Vrai si c'est exactement le Cubee suivi pour (owner, slot). */
    public static boolean isTracked(UUID ownerUuid, int slot, int entityId) {
        Integer id = ACTIVE.get(key(ownerUuid, slot));
        // The null check runs before the Integer is unboxed for the comparison, so an untracked
        // pair returns false instead of throwing.
        return id != null && id == entityId;
    }

    /** @return l'entité vivante en monde pour (owner, slot), ou null. */
    public static CubeeEntity find(UUID ownerUuid, int slot) {
        Integer id = ACTIVE.get(key(ownerUuid, slot));
        if (id == null) return null;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return null;
        // Every dimension is searched because the id carries no level; the first CubeeEntity with
        // that id is returned, otherwise null.
        for (ServerLevel level : server.getAllLevels()) {
            var entity = level.getEntity(id);
            if (entity instanceof CubeeEntity c) return c;
        }
        return null;
    }

    /** Despawn le Cubee en monde (slot donné). @return true s'il a été trouvé et supprimé. */
    public static boolean despawn(UUID ownerUuid, int slot) {
        // The entry is removed up front, so even a failed lookup below ends tracking, and a second
        // call for the same pair returns false.
        Integer id = ACTIVE.remove(key(ownerUuid, slot));
        if (id == null) return false;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return false;
        for (ServerLevel level : server.getAllLevels()) {
            var entity = level.getEntity(id);
            // Unlike find, this discards whatever entity has the id, without checking its type.
            if (entity != null) {
                entity.discard();
                return true;
            }
        }
        return false;
    }

    /** Despawn les Cubees des slots 1 et 2 d'un joueur. */
    public static void despawnAll(UUID ownerUuid) {
        // Only slots 1 and 2 are cleared; entries under any other slot number stay tracked.
        despawn(ownerUuid, 1);
        despawn(ownerUuid, 2);
    }

    /**
     * Vide le suivi puis balaie le monde et discarde tous les CubeeEntity qui ont un owner
     * ou portent le tag "cubik_show".
     * @return false si aucun serveur n'est disponible, sinon true.
     */
    public static boolean clearAll() {
        // The map is cleared even when no server is running, so a false result still leaves
        // tracking empty.
        ACTIVE.clear();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return false;
        for (ServerLevel level : server.getAllLevels()) {
            List<Entity> toDiscard = new ArrayList<>();
            for (var entity : level.getAllEntities()) {
                // Unowned Cubees without the tag are left in the world.
                if (entity instanceof CubeeEntity c
                        && (c.getOwnerUUID() != null || c.getTags().contains("cubik_show"))) {
                    toDiscard.add(entity);
                }
            }
            for (Entity entity : toDiscard) entity.discard();
        }
        return true;
    }
}

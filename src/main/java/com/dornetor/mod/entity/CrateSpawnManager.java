package com.dornetor.mod.entity;

import com.dornetor.mod.FoxEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Maintient à jour la liste des caisses actuellement présentes physiquement dans le monde,
 * chacune identifiée par une clé, ce qui permet un retrait ciblé d'une seule caisse.
 *
 * Les caisses ne sont volontairement PAS sauvegardées avec le monde : un redémarrage serveur
 * les fait disparaître et il faut les recréer via {@link #spawn}.
 */
public final class CrateSpawnManager {

    /**
     * Maps each crate name to the runtime entity id of its live crate.
     */
    private static final Map<String, Integer> ACTIVE = new ConcurrentHashMap<>();

    // Distance sous laquelle une caisse déjà présente au même emplacement est supprimée
    // avant d'en créer une nouvelle, pour éviter les doublons empilés.
    private static final double DEDUP_RADIUS = 1.5;

    private CrateSpawnManager() {}

    public static boolean spawn(String name, String world, double x, double y, double z, float yaw, String tier) {
        // Removes this name's previous crate first, so one name never owns two crates.
        despawn(name);

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return false;

        // Recherche la dimension demandée par son nom ; si rien ne correspond, on retombe
        // sur la surworld plutôt que de ne rien spawner du tout.
        ServerLevel level = null;
        for (ServerLevel l : server.getAllLevels()) {
            if (l.dimension().location().getPath().equals(world)) { level = l; break; }
        }
        if (level == null) level = server.overworld();

        // Loads the chunk so the dedup query and the spawn see the existing entities.
        level.getChunk(BlockPos.containing(x, y, z));

        // A 3-block cube around the target. Any crate inside is discarded, tracked or not.
        AABB area = new AABB(x - DEDUP_RADIUS, y - DEDUP_RADIUS, z - DEDUP_RADIUS, x + DEDUP_RADIUS, y + DEDUP_RADIUS, z + DEDUP_RADIUS);
        for (CrateEntity old : level.getEntitiesOfClass(CrateEntity.class, area)) {
            old.discard();
        }

        CrateEntity crate = new CrateEntity(FoxEntities.CRATE.get(), level);
        crate.moveTo(x, y, z, yaw, 0);
        // Body and head rotation are set to the yaw too, so the model faces that way from its
        // first frame.
        crate.setYBodyRot(yaw);
        crate.setYHeadRot(yaw);
        crate.setTier(tier);
        // On failure no entry is recorded. The old crate of this name is already gone.
        if (!level.addFreshEntity(crate)) return false;

        ACTIVE.put(name, crate.getId());
        return true;
    }

    /**
     * Returns false when the name is unknown or its entity no longer exists.
     */
    public static boolean play(String name, String animName) {
        CrateEntity crate = find(name);
        if (crate == null) {
            Logger.getLogger("DorneTorMod").warning("Animation de caisse '" + animName + "' demandée pour une caisse inconnue : " + name);
            return false;
        }
        crate.playAnim(animName);
        return true;
    }

    public static boolean despawn(String name) {
        // The lookup must come before the removal, because find reads ACTIVE.
        CrateEntity crate = find(name);
        ACTIVE.remove(name);
        if (crate == null) return false;
        crate.discard();
        return true;
    }

    /** Despawn TOUTES les caisses du monde, même celles que CrateSpawnManager ne connaît
     *  plus (quand ACTIVE a été vidé sans que les entités ne suivent). */
    public static boolean clearAll() {
        ACTIVE.clear();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return false;

        for (ServerLevel level : server.getAllLevels()) {
            List<Entity> crates = new ArrayList<>();
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof CrateEntity) crates.add(entity);
            }
            for (Entity crate : crates) crate.discard();
        }
        return true;
    }

    private static CrateEntity find(String name) {
        Integer entityId = ACTIVE.get(name);
        if (entityId == null) return null;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return null;

        for (ServerLevel level : server.getAllLevels()) {
            // The map does not store a level, so every level is searched. The instanceof check
            // means only a crate with this id is returned.
            if (level.getEntity(entityId) instanceof CrateEntity crate) return crate;
        }
        return null;
    }
}

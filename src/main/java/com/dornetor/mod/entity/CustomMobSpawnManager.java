package com.dornetor.mod.entity;

import com.dornetor.mod.FoxEntities;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class CustomMobSpawnManager {

    /** Ticks until AI is re-enabled after spawning with a spawn animation.
     *  The mob is made visible after SPAWN_REVEAL_DELAY_TICKS. */
    private static final int SPAWN_ANIMATION_TICKS = 30;
    /**
     * Reveal at 5 ticks, well before AI resumes at 30 ticks.
     */
    private static final int SPAWN_REVEAL_DELAY_TICKS = 5;

    private CustomMobSpawnManager() {}

    public static boolean spawn(String worldName, double x, double y, double z, String mobTypeId, int mobLevel) {
        return spawnEntity(worldName, x, y, z, mobTypeId, mobLevel) != null;
    }

    /** Like {@link #spawn} but returns the entity. Falls back to the overworld if no dimension matches. */
    public static CustomMobEntity spawnEntity(String worldName, double x, double y, double z, String mobTypeId, int mobLevel) {
        // Type ids are the lowercase enum names, for example "skeleton_archer"; unknown ids return
        // null.
        CustomMobType type = CustomMobType.byId(mobTypeId);
        if (type == null) return null;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return null;
        ServerLevel targetLevel = null;
        for (ServerLevel candidate : server.getAllLevels()) {
            // Accepts either a bare path such as "overworld" or a full location such as
            // "minecraft:overworld". The first match wins.
            if (candidate.dimension().location().getPath().equals(worldName) || candidate.dimension().location().toString().equals(worldName)) {
                targetLevel = candidate;
                break;
            }
        }
        if (targetLevel == null) targetLevel = server.overworld();
        return spawnAt(targetLevel, x, y, z, type, mobLevel);
    }

    /**
     * Spawns the mob. If its type has a spawn animation, the entity starts
     * invisible and without AI; it is revealed after SPAWN_REVEAL_DELAY_TICKS
     * and its AI is re-enabled after SPAWN_ANIMATION_TICKS. For types without
     * a spawn anim, the entity is visible immediately.
     */
    public static CustomMobEntity spawnAt(ServerLevel level, double x, double y, double z, CustomMobType type, int mobLevel) {
        CustomMobEntity mob = new CustomMobEntity(FoxEntities.CUSTOM_MOB.get(), level);
        mob.moveTo(x, y, z, 0.0f, 0.0f);
        // finalizeSpawn runs before setMobType, so the type's stats applied in setMobType come
        // afterwards.
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()), MobSpawnType.MOB_SUMMONED, null);
        mob.setMobType(type, mobLevel);

        boolean hasSpawnAnim = type.getSpawnAnim() != null;
        if (hasSpawnAnim) {
            // The mob is hidden before it is added, so it never shows for a tick before the
            // animation.
            mob.setInvisible(true);
        }

        // Returns null if the level rejects the entity, in which case no animation or schedule is
        // set up.
        if (!level.addFreshEntity(mob)) return null;
        // Trigger the spawn animation once the entity is in the level.
        mob.triggerSpawnAnim();

        if (hasSpawnAnim) {
            // Disable AI while the spawn animation plays.
            mob.setNoAi(true);
            // Both delays count from this point, after the mob has been added to the level.
            mob.scheduleDelayed(SPAWN_REVEAL_DELAY_TICKS, () -> mob.setInvisible(false));
            mob.scheduleDelayed(SPAWN_ANIMATION_TICKS, () -> mob.setNoAi(false));
        }
        return mob;
    }
}

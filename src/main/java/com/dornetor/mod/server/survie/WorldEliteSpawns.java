/*
 * Reacts to finalized mob spawns. A natural spawn of a mapped vanilla type may add an elite custom
 * mob at the same block, plus two escorts of the original type. The original mob is left
 * untouched. Checks run in order: spawn type, server level, mapping, dimension, random roll, then
 * nearby elites. The elite's level comes from the dimension's tier. Its health and damage are then
 * rewritten from MobScaling, weighted by the elite type's own values.
 */
package com.dornetor.mod.server.survie;

import com.dornetor.mod.entity.CustomMobEntity;
import com.dornetor.mod.entity.CustomMobSpawnManager;
import com.dornetor.mod.entity.CustomMobType;
import com.dornetor.mod.entity.MobScaling;
import com.dornetor.mod.world.WorldTravel;
import com.mojang.logging.LogUtils;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

/**
 * Élites qui apparaissent d'eux-mêmes dans le monde, dans l'overworld comme dans les
 * mondes à tier. À chaque spawn naturel d'un type reconnu (zombies, squelettes,
 * illageois, ravageur), 1,5 % de chances qu'une élite correspondante apparaisse au
 * même endroit, accompagnée de deux compagnons du même type.
 */
public final class WorldEliteSpawns {

    /**
     * 0.015 gives about one elite per 67 spawns that pass the earlier checks.
     */
    private static final float CHANCE = 0.015F;

    private WorldEliteSpawns() {}

    /**
     * Only these vanilla types can produce an elite. Note that SKELETON maps to ELITE_PARCHED, not
     * to a skeleton-named type.
     */
    private static final Map<EntityType<?>, CustomMobType> MATCH = Map.of(
            EntityType.ZOMBIE, CustomMobType.ELITE_ZOMBIE,
            EntityType.HUSK, CustomMobType.ELITE_HUSK,
            EntityType.STRAY, CustomMobType.ELITE_STRAY,
            EntityType.BOGGED, CustomMobType.ELITE_BOGGED,
            EntityType.SKELETON, CustomMobType.ELITE_PARCHED,
            EntityType.PILLAGER, CustomMobType.ELITE_PILLAGER,
            EntityType.VINDICATOR, CustomMobType.ELITE_VINDICATOR,
            EntityType.EVOKER, CustomMobType.ELITE_EVOKER,
            EntityType.RAVAGER, CustomMobType.ELITE_RAVAGER
    );

    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        // Any other spawn type stops here, including the MOB_SUMMONED used for the escorts below.
        if (event.getSpawnType() != MobSpawnType.NATURAL) return;
        Mob mob = event.getEntity();
        if (!(mob.level() instanceof ServerLevel level)) return;

        CustomMobType elite = MATCH.get(mob.getType());
        if (elite == null) return;
        // Mondes à tier et overworld.
        ResourceKey<Level> dim = level.dimension();
        boolean tierWorld = WorldTravel.isTier(dim);
        if (!tierWorld && !dim.equals(Level.OVERWORLD)) return;

        // The roll comes after the cheap checks and before the entity search, so most spawns skip
        // the search.
        if (level.random.nextFloat() >= CHANCE) return;
        // Pas en amas : aucune autre élite à moins de 48 blocs.
        BlockPos at = mob.blockPosition();
        // Inflating the bounding box by 48 gives a box, not a sphere, reaching 48 blocks along
        // each axis. Only elite custom mobs count as crowding.
        boolean crowded = !level.getEntitiesOfClass(CustomMobEntity.class, mob.getBoundingBox().inflate(48),
                e -> e.getMobType().isElite()).isEmpty();
        if (crowded) return;

        int tier = tierWorld ? WorldTravel.tierOf(dim) : 1;
        // Examples: the overworld counts as tier 1, giving 3 + 0 + (0..3) = 3..6. Tier 3 gives
        // 23..26. Tier 6 would give 53..56, capped to 50.
        int lvl = Math.min(50, 3 + (tier - 1) * 10 + level.random.nextInt(4));
        // Placed at the block centre. If spawnAt returns null, no elite, no escorts and no log
        // entry are produced.
        CustomMobEntity m = CustomMobSpawnManager.spawnAt(level, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, elite, lvl);
        if (m == null) return;

        // Scaling Elvania.
        double hp = MobScaling.health(lvl, true) * elite.getHealth() / 30.0;
        double dmg = MobScaling.damage(lvl, true) * elite.getDamage() / 4.0;
        // Health is rounded with a floor of 20. Damage has a floor of 2 and is set only if the
        // attribute exists.
        m.getAttribute(Attributes.MAX_HEALTH).setBaseValue(Math.max(20, Math.round(hp)));
        if (m.getAttribute(Attributes.ATTACK_DAMAGE) != null)
            m.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(Math.max(2, dmg));
        // Raising the base maximum does not refill current health, so the elite is healed to the
        // new maximum.
        m.setHealth(m.getMaxHealth());
        // Tag explicite + tier.
        m.addTag("elvania_elite");
        m.addTag("elvania_tier_" + MobScaling.tier(lvl));

        // Quelques compagnons du même type autour, scalés.
        for (int i = 0; i < 2; i++) {
            // The cast holds because every key in MATCH is a Mob type. Escorts take the vanilla
            // type of the spawning mob, not the elite type.
            Mob escort = (Mob) mob.getType().create(level);
            if (escort == null) continue;
            // Each escort gets a random angle on a circle of radius 2.5 around the block centre,
            // at the same Y.
            double angle = level.random.nextDouble() * Math.PI * 2;
            escort.moveTo(at.getX() + 0.5 + Math.cos(angle) * 2.5, at.getY(),
                    at.getZ() + 0.5 + Math.sin(angle) * 2.5, level.random.nextFloat() * 360, 0);
            // finalizeSpawn gives the escort its usual spawn setup before the attributes below
            // overwrite health and damage.
            escort.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.MOB_SUMMONED, null);
            if (escort.getAttribute(Attributes.MAX_HEALTH) != null)
                escort.getAttribute(Attributes.MAX_HEALTH).setBaseValue(Math.max(10, Math.round(MobScaling.health(lvl, false))));
            if (escort.getAttribute(Attributes.ATTACK_DAMAGE) != null)
                escort.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(Math.max(1, MobScaling.damage(lvl, false)));
            escort.setHealth(escort.getMaxHealth());
            // Forced to adult after finalizeSpawn, since that call can roll a baby zombie.
            if (escort instanceof Zombie z) z.setBaby(false);
            escort.addTag("elvania_tier_" + MobScaling.tier(lvl));
            level.addFreshEntity(escort);
        }

        LogUtils.getLogger().info("[Élites] {} Nv.{} en {} {}",
                elite.getDisplayName(), lvl, dim.location(), at.toShortString());
    }
}

/*
 * Main listener for the mod's potion effects, handling damage, water walking, blocked conditions,
 * size-change effects and fall damage. onDamage applies this file's multipliers first, may trigger
 * chain lightning, then passes the total to HerboEffects.damage and writes back the final value.
 * Chain lightning keeps a charge count in the attacker's persistent data and removes THUNDER when
 * it runs out. A static flag keeps the extra damage dealt by chain hits from setting off another
 * chain.
 */
package com.dornetor.mod.potion;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class PotionEvents {

    /** Remaining thunder charges in the attacker's persistent data. */
    public static final String THUNDER_CHARGES = "elvania_thunder";

    /**
     * Chain hits call hurt, which fires onDamage again with the same attacker. This flag makes
     * those nested calls skip the thunder branch.
     */
    private static boolean chaining; // re-entrancy guard for chain lightning

    private PotionEvents() {
    }

    public static void onDamage(LivingDamageEvent.Pre event) {
        float dmg = event.getNewDamage();
        LivingEntity target = event.getEntity();

        if (target.hasEffect(FoxEffects.STONESKIN)) dmg *= 0.75f;
        // BERSERK cuts both ways: the holder takes 1.2x damage and deals 1.4x.
        if (target.hasEffect(FoxEffects.BERSERK)) dmg *= 1.20f;

        if (event.getSource().getEntity() instanceof LivingEntity attacker) {
            if (attacker.hasEffect(FoxEffects.RAGE)) dmg *= 1.20f;
            // Attacker multipliers stack, e.g. 10 damage with RAGE and BERSERK becomes 10 * 1.2 *
            // 1.4 = 16.8.
            if (attacker.hasEffect(FoxEffects.BERSERK)) dmg *= 1.40f;

            if (attacker.hasEffect(FoxEffects.VENOM))
                target.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 0));
            if (attacker.hasEffect(FoxEffects.FROST))
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 2));

            if (target.hasEffect(FoxEffects.ICESKIN) && attacker != target) {
                attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 2));
                attacker.setTicksFrozen(Math.max(attacker.getTicksFrozen(), 160));
            }

            // CALM and SHADOW end as soon as their holder deals damage, and SHADOW also strips
            // invisibility.
            if (attacker.hasEffect(FoxEffects.CALM)) attacker.removeEffect(FoxEffects.CALM);

            if (attacker.hasEffect(FoxEffects.GIANT)) dmg *= 1.30f;
            if (attacker.hasEffect(FoxEffects.TINY)) dmg *= 0.70f;

            if (attacker.hasEffect(FoxEffects.SHADOW)) {
                attacker.removeEffect(FoxEffects.SHADOW);
                attacker.removeEffect(MobEffects.INVISIBILITY);
            }

            if (!chaining && attacker != target && attacker.hasEffect(FoxEffects.THUNDER)
                    && attacker.level() instanceof ServerLevel serverLevel) {
                // The chain damage is half of the total already boosted by this branch, so 10
                // damage becomes 13 on the target and 6.5 on each chained enemy.
                dmg *= 1.30f;
                thunder(serverLevel, attacker, target, dmg * 0.5f);
            }
        }
        // The HerboEffects modifiers run last, so its multipliers, VAMPIRISM heal and BARRIER
        // threshold all see the damage after this file's changes.
        dmg = HerboEffects.damage(event, target, dmg);
        if (dmg != event.getNewDamage()) event.setNewDamage(dmg);
    }

    /** Discharges a bolt on the target and chains onto up to 2 nearby enemies. */
    private static void thunder(ServerLevel serverLevel, LivingEntity attacker, LivingEntity target, float chainDamage) {
        int charges = attacker.getPersistentData().getInt(THUNDER_CHARGES);
        // With no charges left, the effect is dropped and no bolts are spawned.
        if (charges <= 0) {
            attacker.removeEffect(FoxEffects.THUNDER);
            return;
        }
        bolt(serverLevel, target);
        chaining = true;
        try {
            int count = 0;
            for (LivingEntity other : serverLevel.getEntitiesOfClass(LivingEntity.class,
                    target.getBoundingBox().inflate(6),
                    e -> e != target && e != attacker && e instanceof Enemy && e.isAlive())) {
                // The counter is tested before it is incremented, so at most two living enemies
                // within 6 blocks of the target are struck, never the attacker or the target.
                if (count++ == 2) break;
                bolt(serverLevel, other);
                other.hurt(serverLevel.damageSources().indirectMagic(attacker, attacker), chainDamage);
            }
        } finally {
            chaining = false;
        }
        attacker.getPersistentData().putInt(THUNDER_CHARGES, charges - 1);
        // The effect is removed as soon as the last charge is spent, not on the next attack.
        if (charges - 1 <= 0) attacker.removeEffect(FoxEffects.THUNDER);
    }

    private static void bolt(ServerLevel serverLevel, LivingEntity at) {
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(serverLevel);
        if (bolt == null) return;
        bolt.moveTo(at.getX(), at.getY(), at.getZ());
        // Visual-only bolts give the flash and sound without the vanilla strike's own damage or
        // fire, so damage comes only from the hurt call.
        bolt.setVisualOnly(true);
        serverLevel.addFreshEntity(bolt);
    }

    /** Waterwalk: glide along the surface and float up out of water. */
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player p = event.getEntity();
        // Sneaking or being fully submerged turns the effect off so the player can dive. The
        // handler runs on both sides, but particles are only spawned client-side.
        if (!p.hasEffect(FoxEffects.WATERWALK) || p.isShiftKeyDown() || p.isUnderWater()) return;
        // Samples just below the feet to tell when the player is standing on a water surface
        // rather than in it.
        BlockPos below = BlockPos.containing(p.getX(), p.getY() - 0.1, p.getZ());
        boolean onWater = p.level().getFluidState(below).is(FluidTags.WATER);
        if (!p.isInWater() && !onWater) return;

        Vec3 v = p.getDeltaMovement();
        if (p.isInWater()) {
            // In water, upward speed is at least 0.12 so the player rises out. On the surface only
            // downward motion is cancelled, so jumping still works.
            p.setDeltaMovement(v.x, Math.max(v.y, 0.12), v.z);
        } else if (v.y < 0) {
            p.setDeltaMovement(v.x, 0, v.z);
        }
        // Counting as grounded lets the player walk and jump from the surface, and clearing
        // fallDistance stops water drops from storing fall damage.
        p.setOnGround(true);
        p.fallDistance = 0;
        if (p.level().isClientSide && Math.abs(v.x) + Math.abs(v.z) > 0.05 && p.tickCount % 3 == 0)
            p.level().addParticle(ParticleTypes.SPLASH, p.getX(), p.getY() + 0.05, p.getZ(), 0, 0.05, 0);
    }

    /** Antidote: bad conditions don't stick. */
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        MobEffectInstance inst = event.getEffectInstance();
        // Refuses the listed conditions outright while ANTIDOTE is active, whatever their duration
        // or amplifier.
        if (inst == null || !event.getEntity().hasEffect(FoxEffects.ANTIDOTE)) return;
        var holder = inst.getEffect();
        if (holder.is(MobEffects.POISON.getKey()) || holder.is(MobEffects.HUNGER.getKey())
                || holder.is(MobEffects.WEAKNESS.getKey()) || holder.is(MobEffects.MOVEMENT_SLOWDOWN.getKey())
                || holder.is(MobEffects.WITHER.getKey()) || holder.is(MobEffects.BLINDNESS.getKey()))
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
    }

    // ---------- transformations: puff particles when starting and ending ----------

    public static void onEffectAdded(MobEffectEvent.Added event) {
        // Start, manual removal and natural expiry all trigger the same puff, with a different
        // sound for starting and ending.
        if (isSizeEffect(event.getEffectInstance().getEffect()))
            poof(event.getEntity(), true);
    }

    public static void onEffectRemoved(MobEffectEvent.Remove event) {
        if (event.getEffectInstance() != null && isSizeEffect(event.getEffectInstance().getEffect()))
            poof(event.getEntity(), false);
    }

    public static void onEffectExpired(MobEffectEvent.Expired event) {
        if (event.getEffectInstance() != null && isSizeEffect(event.getEffectInstance().getEffect()))
            poof(event.getEntity(), false);
    }

    private static boolean isSizeEffect(Holder<MobEffect> effect) {
        return effect.is(FoxEffects.GIANT.getKey()) || effect.is(FoxEffects.TINY.getKey());
    }

    private static void poof(LivingEntity entity, boolean starting) {
        // Runs only on the server; sendParticles sends the particles to nearby clients, and the
        // null player means everyone nearby hears the sound.
        if (!(entity.level() instanceof ServerLevel serverLevel)) return;
        double y = entity.getBbHeight(), x = entity.getBbWidth();
        serverLevel.sendParticles(ParticleTypes.POOF, entity.getX(), entity.getY() + y * 0.5, entity.getZ(),
                28, x * 0.7, y * 0.4, x * 0.7, 0.04);
        serverLevel.sendParticles(ParticleTypes.CLOUD, entity.getX(), entity.getY() + y * 0.3, entity.getZ(),
                8, x * 0.5, y * 0.2, x * 0.5, 0.02);
        serverLevel.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                starting ? SoundEvents.PUFFER_FISH_BLOW_UP : SoundEvents.PUFFER_FISH_BLOW_OUT,
                SoundSource.PLAYERS, 1f, 1.2f);
    }

    public static void onFall(LivingFallEvent event) {
        // A zero multiplier removes fall damage entirely for FEATHER or LEAP.
        if (event.getEntity().hasEffect(FoxEffects.FEATHER)
                || event.getEntity().hasEffect(FoxEffects.LEAP))
            event.setDamageMultiplier(0);
    }
}

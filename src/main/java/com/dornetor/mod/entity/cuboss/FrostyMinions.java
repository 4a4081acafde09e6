/*
 * Three short-lived minions of the Frosty boss, all built on CubossMinion; each subclass calls
 * super.tick() first and then runs its own behaviour on the server only. Every behaviour is timed
 * by tickCount, so the timings below count ticks from spawn. Sngome chases players and chills
 * whoever is in front of it, then bursts at tick 81. SnowBlob stands still, bites a close player
 * and then devours them. SnowShard floats and now and then zaps a random nearby player. Before
 * each hit the victim's invulnerableTime is set to 0, so hits that follow each other quickly all
 * deal damage.
 */
package com.dornetor.mod.entity.cuboss;

import com.dornetor.mod.FoxParticles;

import java.util.Set;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** Sbires de Frosty. */
public final class FrostyMinions {
    private FrostyMinions() {}

    /**
     * Base damage unit for these minions; Sngome's frontal pulse deals a twentieth of it, 5 / 20 =
     * 0.25 per hit.
     */
    static final float BOSS_DAMAGE = 5f;

    /** Chasse le joueur en accélérant, gèle et ralentit devant lui, puis explose (~4.7s). */
    public static class Sngome extends CubossMinion {
        /**
         * lifetime of 94 ticks (about 4.7 s) leaves room for the chase until tick 80 and the burst
         * at tick 81.
         */
        public Sngome(EntityType<? extends Monster> type, Level lvl) { super(type, lvl); lifetime = 94; }
        public static AttributeSupplier.Builder createAttributes() {
            // Knockback resistance 1 keeps the minion from being shoved off its chase; follow
            // range 64 is well beyond the 30-block player search in tick.
            return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 20).add(Attributes.MOVEMENT_SPEED, 0.33).add(Attributes.KNOCKBACK_RESISTANCE, 1).add(Attributes.FOLLOW_RANGE, 64);
        }
        @Override protected Set<String> loops() { return Set.of(); }
        @Override protected String firstAnim() { return "spawn"; }
        @Override public String modelId() { return "frosty_sngome"; }
        @Override public void tick() {
            super.tick();
            // Chase, aura and explosion run only on a server level, and the pattern match binds sl
            // for the particle and sound calls.
            if (level().isClientSide || !(level() instanceof ServerLevel sl)) return;
            if (tickCount == 1) sl.playSound(null, getX(), getY(), getZ(), SoundEvents.BREEZE_SHOOT, SoundSource.HOSTILE, 2.0f, 1.3f);
            // Speed ramps in three steps from integer division: tick 20 gives 20/20+1 = 2, so 0.33
            // * 1.4 = 0.462; tick 40 gives 0.33 * 1.6 = 0.528; tick 60 gives 0.33 * 1.8 = 0.594.
            if (tickCount == 20 || tickCount == 40 || tickCount == 60)
                getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.33 * (1 + 0.20 * (tickCount / 20 + 1)));
            // The path to the nearest valid player within 30 blocks is recomputed every 5 ticks
            // until tick 80, then navigation is stopped so the minion stands still for the burst.
            if (tickCount < 80) {
                var tg = level().getNearestPlayer(this, 30);
                if (tg != null && valid(tg) && tickCount % 5 == 0) getNavigation().moveTo(tg, 1.0);
            } else {
                getNavigation().stop();
            }
            // Frost aura every 3 ticks before tick 80 (ticks 3, 6, … 78), so 26 pulses; a player
            // who stays in front the whole time takes 26 * 0.25 = 6.5 damage.
            if (tickCount % 3 == 0 && tickCount < 80) {
                sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.SNOW_BLOCK.defaultBlockState()),
                        getX(), getY() + 0.5, getZ(), 6, 0.3, 0.3, 0.3, 0);
                // Aim point one block ahead on the horizontal plane: the look vector's Y is
                // dropped before normalising, so looking up or down does not move the point.
                Vec3 front = position().add(getLookAngle().multiply(1, 0, 1).normalize());
                for (LivingEntity e : victims(front, 3)) {
                    e.invulnerableTime = 0;
                    // Without invulnerableTime being zeroed first, most of these pulses, 3 ticks
                    // apart, would be absorbed by the hurt cooldown.
                    e.hurt(damageSources().mobAttack(this), BOSS_DAMAGE / 20f);
                    throwAway(e, position(), 0.75, 0.25);
                    // Slowness amplifier 2 (level III) lasts 20 ticks and is refreshed every 3
                    // ticks while the victim stays in the cone, so it persists until the aura
                    // stops.
                    e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, 2));
                }
            }
            // The death sound at tick 80 comes one tick before the burst, as a warning right after
            // the chase ends.
            if (tickCount == 80)
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.BREEZE_DEATH, SoundSource.HOSTILE, 2.0f, 0.8f);
            // The explosion hits everything within 4 blocks of the minion itself, not the frontal
            // point, for a flat 4 damage and twice the aura's push.
            if (tickCount == 81) {
                sl.sendParticles(ParticleTypes.EXPLOSION, getX(), getY() + 0.5, getZ(), 3, 1.0, 0.5, 1.0, 0);
                sl.sendParticles(FoxParticles.FROST_SNOWFLAKE.get(), getX(), getY() + 0.5, getZ(),
                        20, 1.5, 0.5, 1.5, 0.05);
                for (LivingEntity e : victims(position(), 4)) {
                    e.invulnerableTime = 0;
                    e.hurt(damageSources().mobAttack(this), 4.0f);
                    throwAway(e, position(), 1.5, 0.5);
                }
            }
        }
    }

    /** Bloc de neige immobile : mord un joueur à ≤2, puis le dévore et le gèle. */
    public static class SnowBlob extends CubossMinion {
        /**
         * triggered records whether the first bite has already happened. biteCooldown counts down
         * between bite checks once tick 60 is reached.
         */
        private boolean triggered; private int biteCooldown;
        public SnowBlob(EntityType<? extends Monster> type, Level lvl) { super(type, lvl); lifetime = 200; }
        public static AttributeSupplier.Builder createAttributes() {
            return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 18).add(Attributes.MOVEMENT_SPEED, 0).add(Attributes.KNOCKBACK_RESISTANCE, 1);
        }
        @Override protected Set<String> loops() { return Set.of("idle", "walk", "big_idle"); }
        @Override protected String firstAnim() { return "idle"; }
        @Override public String modelId() { return "frosty_snow_blob"; }
        @Override public void tick() {
            super.tick();
            if (level().isClientSide || !(level() instanceof ServerLevel sl)) return;
            // The snowball burst marks the first tick and the tick before lifetime; because a
            // devour moves lifetime forward, the second burst follows it.
            if (tickCount == 1 || tickCount == lifetime - 1)
                sl.sendParticles(ParticleTypes.ITEM_SNOWBALL, getX(), getY() + 0.5, getZ(), 30, 0.3, 0.3, 0.3, 0.05);
            // For the first 60 ticks the blob is inert, and short-circuiting means biteCooldown is
            // not decremented then. After a bite sets it to 20, it reaches 0 on the 20th following
            // tick, so checks come every 20 ticks.
            if (tickCount < 60 || --biteCooldown > 0) return;
            var tg = level().getNearestPlayer(this, 2);
            if (tg == null || !valid(tg)) return;
            // The cooldown is set only once a valid player within 2 blocks is found, so the blob
            // checks every tick until someone is in reach.
            biteCooldown = 20;
            // The first contact is a 1-damage bite with the attack animation. Every later contact
            // at least 20 ticks apart goes to the devour branch, because triggered is never reset.
            if (!triggered) {
                triggered = true;
                play("attack");
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.EVOKER_FANGS_ATTACK, SoundSource.HOSTILE, 1, 1.5f);
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.VEX_HURT, SoundSource.HOSTILE, 1, 0.7f);
                tg.invulnerableTime = 0;
                tg.hurt(damageSources().mobAttack(this), 1.0f);
                sl.sendParticles(ParticleTypes.ITEM_SNOWBALL, getX(), getY() + 0.5, getZ(), 20, 0.3, 0.3, 0.3, 0.05);
            } else {
                // Devour: the player is pulled onto the blob, frozen and slowed almost to a stop,
                // and lifetime is pushed to 80 ticks from now, so repeated devours keep extending
                // it.
                play("big_idle");
                tg.displayClientMessage(Component.literal("Tu es dévoré !")
                        .withStyle(s -> s.withColor(0x7FB8F0)), true);
                tg.teleportTo(getX(), getY(), getZ());
                // Math.max keeps a longer freeze the player already has, so a devour never
                // shortens it below the current value.
                tg.setTicksFrozen(Math.max(tg.getTicksFrozen(), 180));
                // Slowness amplifier 9 (level X) for 40 ticks, which covers the gap until the next
                // devour check 20 ticks later.
                tg.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 9));
                lifetime = tickCount + 80;
            }
        }
    }

    /** Clou de neige : flotte et frappe parfois un joueur au hasard (arc électrique, 1 dmg + lenteur). */
    public static class SnowShard extends CubossMinion {
        public SnowShard(EntityType<? extends Monster> type, Level lvl) {
            super(type, lvl);
            setNoGravity(true);
            // lifetime is randomised between 100 and 150 ticks inclusive (nextInt(51) yields
            // 0..50), so shards spawned together do not share the same timing.
            lifetime = 100 + random.nextInt(51);
        }
        public static AttributeSupplier.Builder createAttributes() {
            return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 1).add(Attributes.MOVEMENT_SPEED, 0).add(Attributes.KNOCKBACK_RESISTANCE, 1);
        }
        @Override protected Set<String> loops() { return Set.of("idle", "walk"); }
        @Override protected String firstAnim() { return "idle"; }
        @Override public String modelId() { return "frosty_snow_shard"; }
        @Override public void tick() {
            super.tick();
            // The 0.9 damping runs on both client and server every tick, so any push fades out and
            // the gravity-free shard settles in place.
            setDeltaMovement(getDeltaMovement().scale(0.9));
            if (level().isClientSide || !(level() instanceof ServerLevel sl)) return;
            // Once per second (tickCount a multiple of 20) there is a 33% chance to strike;
            // otherwise the tick ends here.
            if (tickCount % 20 != 0 || random.nextFloat() >= 0.33f) return;
            var tg = randomPlayer(30);
            if (tg == null) return;
            Vec3 from = position().add(0, 0.2, 0);
            Vec3 to = tg.position().add(0, tg.getBbHeight() * 0.5, 0);
            // Arc particles are spaced about every half block, with at least 2 segments: a
            // 10-block gap gives 20 steps (21 points), and a 0.6-block gap gives max(2, 1.2) = 2.
            int steps = (int) Math.max(2, from.distanceTo(to) / 0.5);
            for (int i = 0; i <= steps; i++) {
                Vec3 q = from.lerp(to, i / (double) steps);
                sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, q.x, q.y, q.z, 1, 0.05, 0.05, 0.05, 0);
                sl.sendParticles(ParticleTypes.END_ROD, q.x, q.y, q.z, 1, 0.05, 0.05, 0.05, 0);
            }
            sl.sendParticles(ParticleTypes.EXPLOSION, to.x, to.y, to.z, 1, 0, 0, 0, 0);
            tg.invulnerableTime = 0;
            tg.hurt(damageSources().mobAttack(this), 1.0f);
            // Slowness amplifier 9 for only 5 ticks gives a brief stop at the moment of impact
            // rather than a lasting slow.
            tg.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 5, 9));
        }
    }
}

/*
 * A stationary hostile entity with no AI goals whose behaviour runs entirely in tick() on the
 * server, as a two-state machine held in active. While active is -1 it emits idle particles and,
 * every fifth tick, checks whether the nearest player within five blocks can see it; if so it
 * stores that player's UUID and starts counting. While counting it looks the player up again each
 * tick, places itself on an orbit around them and reapplies blindness and darkness. It discards
 * itself when the player is gone or the count passes ACTIVE_TICKS.
 */
package com.dornetor.mod.entity;

import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/**
 * A low-HP hovering particle cloud. It waits until a player within 5 blocks
 * sees it, then orbits that player for a while, blinding and darkening them,
 * and disperses afterwards.
 *
 * <p>The target is tracked by UUID and the cloud is drawn with particles.</p>
 */
public class DarkSwarmEntity extends Monster {

    private static final DustParticleOptions BLACK = new DustParticleOptions(new Vector3f(0.04f, 0.03f, 0.07f), 1.6f);
    private static final DustParticleOptions EMBER = new DustParticleOptions(new Vector3f(0.45f, 0.20f, 0.75f), 0.7f);
    /**
     * At 20 ticks per second this is about eight seconds of orbiting.
     */
    private static final int ACTIVE_TICKS = 160;        // cloud duration on the host

    /**
     * Only the UUID is kept, so the player is resolved again every tick, and one who has left the
     * server resolves to null.
     */
    private UUID target;
    private int active = -1;           // -1 = waiting for a host, then tick count
    private double angle;              // orbit phase over the host

    public DarkSwarmEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // Without gravity the entity hovers at its spawn height while waiting.
        this.setNoGravity(true);
        this.xpReward = 6;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.ATTACK_DAMAGE, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    protected void registerGoals() {
        // no AI goals: movement is handled in tick(), server-side
    }

    @Override
    public void tick() {
        super.tick();
        // On the client nothing runs beyond super.tick(); all state changes happen on the server.
        if (!(this.level() instanceof ServerLevel sl)) return;
        // Zeroing velocity every tick stops any push from moving it; only setPos below changes its
        // position.
        this.setDeltaMovement(0, 0, 0);

        if (active < 0) {
            // waiting: idle particles, and check for a visible player nearby
            if (tickCount % 6 == 0) {
                sl.sendParticles(BLACK, getX(), getY() + 0.4, getZ(), 3, 0.25, 0.25, 0.25, 0);
                sl.sendParticles(EMBER, getX(), getY() + 0.4, getZ(), 1, 0.25, 0.25, 0.25, 0);
            }
            if (tickCount % 5 != 0) return;
            Player near = sl.getNearestPlayer(this, 5.0);
            // Only the single nearest player is examined; if that one is in creative, spectating
            // or cannot see the swarm, the check waits for the next fifth tick.
            if (near == null || near.isCreative() || near.isSpectator()
                    || !near.hasLineOfSight(this)) return;
            target = near.getUUID();
            active = 0;
            // With physics off, the orbit can pass through blocks around the target.
            this.noPhysics = true;
            sl.playSound(null, this.blockPosition(), SoundEvents.BEEHIVE_WORK, SoundSource.HOSTILE, 1.4f, 0.5f);
            sl.playSound(null, this.blockPosition(), SoundEvents.PHANTOM_FLAP, SoundSource.HOSTILE, 1.0f, 0.6f);
            return;
        }

        // active: orbit the target until it is gone or time runs out
        Player t = target == null ? null : sl.getPlayerByUUID(target);
        // The pre-increment runs only while the target is still valid, so the swarm orbits for 160
        // ticks and disperses when active reaches 161.
        if (t == null || !t.isAlive() || t.level() != this.level() || ++active > ACTIVE_TICKS) {
            disperse(sl);
            return;
        }
        // At 0.28 radians per tick a full circle takes about 22 ticks; the height bobs 0.4 blocks
        // around 1.0 above the target's feet at 0.7 times that rate.
        angle += 0.28;
        this.setPos(t.getX() + Math.cos(angle) * 1.4, t.getY() + 1.0 + Math.sin(angle * 0.7) * 0.4,
                t.getZ() + Math.sin(angle) * 1.4);

        // ring of dark particles around the target
        for (int k = 0; k < 6; k++) {
            // Six points spaced pi/3 apart at radius 1.2, with heights 0.6, 1.1 and 1.6 repeating
            // by k % 3.
            double a = angle + k * Math.PI / 3;
            sl.sendParticles(BLACK, t.getX() + Math.cos(a) * 1.2, t.getY() + 0.6 + (k % 3) * 0.5,
                    t.getZ() + Math.sin(a) * 1.2, 2, 0.15, 0.15, 0.15, 0);
        }
        sl.sendParticles(EMBER, getX(), getY(), getZ(), 2, 0.3, 0.3, 0.3, 0);
        // refresh blindness and darkness once a second
        if (active % 20 == 1) {
            // Fires at active 1, 21, 41 and so on; the 50-tick effects outlast the 20-tick gap, so
            // they never lapse during the orbit and last up to 50 ticks past the final refresh at
            // 141.
            t.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 50, 0, false, false, true));
            t.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 50, 0, false, false, true));
        }
        if (active % 30 == 0) {
            sl.playSound(null, t.blockPosition(), SoundEvents.BEEHIVE_WORK, SoundSource.HOSTILE, 1.0f, 0.4f);
        }
    }

    private void disperse(ServerLevel sl) {
        sl.sendParticles(BLACK, getX(), getY(), getZ(), 40, 0.8, 0.8, 0.8, 0.05);
        sl.sendParticles(EMBER, getX(), getY(), getZ(), 12, 0.8, 0.8, 0.8, 0.05);
        // discard() removes the entity without calling die(), so the burst in die() appears only
        // when the swarm is killed.
        discard();
    }

    @Override
    public void die(DamageSource src) {
        super.die(src);
        if (this.level() instanceof ServerLevel sl) {
            sl.sendParticles(EMBER, getX(), getY(), getZ(), 25, 0.6, 0.6, 0.6, 0.05);
        }
    }

    @Override
    public boolean isPushable() { return false; }

    @Override
    public void knockback(double s, double x, double z) { /* untouchable */ }

    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    protected SoundEvent getHurtSound(DamageSource s) { return SoundEvents.BEEHIVE_EXIT; }

    protected SoundEvent getDeathSound() { return SoundEvents.BEEHIVE_EXIT; }

    protected SoundEvent getAmbientSound() { return null; }

    /**
     * Never despawns for being far from players.
     */
    public boolean removeWhenFarAway(double distance) { return false; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Always writes -1, the waiting marker, whatever the current count is.
        tag.putInt("SwarmActive", -1);
    }
}

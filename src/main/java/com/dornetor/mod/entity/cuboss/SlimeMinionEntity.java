/*
 * Slime minion whose stats come from one of four colour variants, chosen through a synced variant
 * index that setVariant also applies to its attributes. On the server, tick runs a small attack
 * state machine: walk to the target, start an attack once within 2 blocks, lunge at step 8, strike
 * players within 2.5 blocks at step 10, and reset at step 20. A second synced counter is
 * incremented at each attack start, and the client animation controller watches it to play the
 * attack animation. The minion removes itself after 200 ticks and is neither despawned by distance
 * nor saved.
 */
package com.dornetor.mod.entity.cuboss;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Esclave de Slime : hp/attaque/vitesse par variante de couleur. */
public class SlimeMinionEntity extends Monster implements GeoEntity, CubossAlly {
    /** Model id, vies (hp), dégâts (demi-cœurs), vitesse, couleur particules. */
    private record Kind(String model, double hp, double dmg, double speed, int color) {}
    /**
     * The index into this array is the synced variant, reduced modulo its length. Order matters,
     * since setVariant(random 0..3) picks green, blue, red or yellow in that order.
     */
    private static final Kind[] KINDS = {
            new Kind("slime_minion_green", 20, 2, 0.35, 0xA1EE66),
            new Kind("slime_minion_blue", 40, 2, 0.25, 0x66B5EE),
            new Kind("slime_minion_red", 15, 4, 0.30, 0xFA5050),
            new Kind("slime_minion_yellow", 10, 2, 0.425, 0xE6CE34)};
    /**
     * DATA_VARIANT is synced to clients so model() and the particle colour match the server.
     * DATA_ATTACK is an ever-increasing attack counter that clients compare against lastAttack.
     */
    private static final EntityDataAccessor<Integer> DATA_VARIANT =
            SynchedEntityData.defineId(SlimeMinionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ATTACK =
            SynchedEntityData.defineId(SlimeMinionEntity.class, EntityDataSerializers.INT);
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * attackT is -1 while idle and counts 0..20 during an attack; readyAt is the earliest tick
     * another attack may start.
     */
    private int attackT = -1, readyAt;
    /**
     * lastAttack starts at MIN_VALUE so the controller's first call only records the current
     * counter. attackStart at -100 keeps the attack animation from playing right after spawn.
     */
    private int lastAttack = Integer.MIN_VALUE, attackStart = -100;

    public SlimeMinionEntity(EntityType<? extends Monster> type, Level level) { super(type, level); }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 20).add(Attributes.ATTACK_DAMAGE, 2).add(Attributes.MOVEMENT_SPEED, 0.35)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0).add(Attributes.FOLLOW_RANGE, 64);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(DATA_VARIANT, 0);
        b.define(DATA_ATTACK, 0);
    }

    @Override
    protected void registerGoals() {
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    /**
     * floorMod wraps any stored value into range, so 5 gives 1 (blue) and -1 gives 3 (yellow).
     */
    public int getVariant() { return Math.floorMod(entityData.get(DATA_VARIANT), KINDS.length); }
    public String model() { return KINDS[getVariant()].model; }

    /**
     * The synced value is written first so that getVariant below reads the new variant. Health is
     * then set to the new maximum, so the minion starts at full health for its colour, e.g. blue
     * at 40.
     */
    public void setVariant(int v) {
        entityData.set(DATA_VARIANT, v);
        Kind k = KINDS[getVariant()];
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(k.hp);
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(k.dmg);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(k.speed);
        setHealth((float) k.hp);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        ServerLevel sl = (ServerLevel) level();
        // Nuage de la couleur de la variante à l'apparition et à la disparition.
        if (tickCount == 1 || tickCount >= 200) {
            Vector3f c = Vec3.fromRGB24(KINDS[getVariant()].color).toVector3f();
            sl.sendParticles(new DustParticleOptions(c, 2.0f),
                    getX(), getY() + 0.3, getZ(), 15, 0.3, 0.3, 0.3, 0);
        }
        if (tickCount >= 200) { this.discard(); return; }
        LivingEntity tg = getTarget();
        if (tg == null) return;
        if (attackT < 0) {
            // 4.0 is the squared distance, so the minion closes in until it is within 2 blocks,
            // re-pathing every 10 ticks.
            if (distanceToSqr(tg) > 4.0) {
                if (tickCount % 10 == 0) getNavigation().moveTo(tg, 1.0);
            } else if (tickCount >= readyAt) {
                // An attack starting at tick T sets readyAt to T+24. The cycle ends when attackT
                // reaches 20 at T+20, so there is a 4-tick pause before the next attack can start.
                attackT = 0; readyAt = tickCount + 24;
                getNavigation().stop();
                // Incrementing the counter, rather than setting a flag, lets clients notice every
                // new attack even when attacks follow each other back to back.
                entityData.set(DATA_ATTACK, entityData.get(DATA_ATTACK) + 1);
            }
            return;
        }
        attackT++;
        getLookControl().setLookAt(tg);
        // The lunge keeps the current vertical speed and sets a horizontal speed of 0.5 toward the
        // target, two ticks before the strike.
        if (attackT == 8) {  // petite impulsion vers la cible
            Vec3 d = tg.position().subtract(position()).multiply(1, 0, 1).normalize().scale(0.5);
            setDeltaMovement(d.x, getDeltaMovement().y, d.z);
        }
        if (attackT == 10) {
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.SLIME_ATTACK, SoundSource.HOSTILE, 0.5f, 1.2f);
            float dmg = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
            // The box inflated by 2.5 is only a coarse filter; the distanceToSqr ≤ 6.25 check
            // limits hits to a 2.5-block radius and to players in neither creative nor spectator
            // mode. Damage is the variant's attack value, e.g. 4 for red.
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(2.5), hit -> hit instanceof Player p && !p.isCreative() && !p.isSpectator() && hit.distanceToSqr(this) <= 6.25))
                e.hurt(damageSources().mobAttack(this), dmg);  // joueurs seulement, portée ≤ 2.5
        }
        // The state returns to idle at step 20, ready for the next attack once readyAt passes.
        if (attackT >= 20) attackT = -1;
    }

    /** Pas de despawn à distance ; ils disparaissent d'eux-mêmes après 10s. */
    @Override public boolean removeWhenFarAway(double dist) { return false; }
    /** Pas de persistance dans la sauvegarde du monde. */
    @Override public boolean shouldBeSaved() { return false; }

    @Override
    public void addAdditionalSaveData(CompoundTag t) { super.addAdditionalSaveData(t); t.putInt("Variant", getVariant()); }
    @Override
    public void readAdditionalSaveData(CompoundTag t) { super.readAdditionalSaveData(t); setVariant(t.getInt("Variant")); }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // When the synced counter changes, attackStart is set to the local tickCount and the
        // animation is reset. The attack clip then plays for 20 ticks, the same length as the
        // server's attack cycle, before going back to walk or idle. A transition time of 3 ticks
        // smooths the switch.
        controllers.add(new AnimationController<>(this, "main", 3, st -> {
            int seq = entityData.get(DATA_ATTACK);
            if (lastAttack == Integer.MIN_VALUE) lastAttack = seq;
            else if (seq != lastAttack) { lastAttack = seq; attackStart = tickCount; st.getController().forceAnimationReset(); }
            String base = "animation." + model() + ".";
            return tickCount - attackStart < 20
                    ? st.setAndContinue(RawAnimation.begin().thenPlay(base + "attack"))
                    : st.setAndContinue(RawAnimation.begin().thenLoop(base + (st.isMoving() ? "walk" : "idle")));
        }));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}

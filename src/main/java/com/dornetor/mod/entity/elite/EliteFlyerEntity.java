/*
 * Runs a summoned flying elite minion in two variants, slow poisoning flies or faster vex, chosen
 * through a synced string that also drives its name, sounds, hit effects and attack animation.
 * spawn builds the entity, copies the summoner's tags and target, adds it to the world and then
 * sends the spawn trigger and particles. Each server tick counts down a lifetime and removes the
 * mob with a puff when it runs out; the remaining lifetime is stored in save data. Animation
 * triggers go to clients as packets aimed at the "action" controller registered at the end.
 */
package com.dornetor.mod.entity.elite;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.network.TriggerAnimPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomFlyingGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Hôte volant élite invoqué : nuée de mouches lentes & empoisonneuses d'un côté,
 * vex plus rapides de l'autre.
 */
public class EliteFlyerEntity extends Monster implements GeoEntity {

    /**
     * FLIES is the fallback whenever the synced name cannot be parsed.
     */
    public enum Kind { FLIES, VEX }

    /**
     * Holds the Kind name as a string; it is set before the entity is added, so the first sync to
     * clients already carries the right variant.
     */
    private static final EntityDataAccessor<String> DATA_KIND =
            SynchedEntityData.defineId(EliteFlyerEntity.class, EntityDataSerializers.STRING);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Server ticks left before removal; 600 only applies when the entity is created without spawn,
     * for example by a command.
     */
    private int lifetime = 600;

    public EliteFlyerEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // Flying control turns at most 20 degrees per step and hovers in place instead of falling
        // when it has no move target.
        this.moveControl = new FlyingMoveControl(this, 20, true);
        this.xpReward = 0;
    }

    /**
     * Defaults for registration; spawn overrides health, attack damage and flying speed per kind,
     * and full knockback resistance keeps hits from shoving the swarm away.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 15.0)
                .add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.FLYING_SPEED, 0.6)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 25.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    /** Fabrique et fait apparaître une nuée. Hérite la cible de l'invocateur. */
    public static EliteFlyerEntity spawn(ServerLevel lvl, Mob owner, Kind kind,
                                         Vec3 at, double damage, int lifetime) {
        EliteFlyerEntity f = new EliteFlyerEntity(FoxEntities.ELITE_FLYER.get(), lvl);
        f.entityData.set(DATA_KIND, kind.name());
        f.lifetime = lifetime;
        f.moveTo(at.x, at.y, at.z, lvl.random.nextFloat() * 360f, 0);
        // Base health and flying speed depend on kind: vex get 20 health and 0.7 speed, flies 15
        // and 0.55.
        f.getAttribute(Attributes.MAX_HEALTH).setBaseValue(kind == Kind.VEX ? 20.0 : 15.0);
        // Damage is floored at 1, so a requested 0.4 becomes 1.0.
        f.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(Math.max(1.0, damage));
        f.getAttribute(Attributes.FLYING_SPEED).setBaseValue(kind == Kind.VEX ? 0.7 : 0.55);
        // Health is set after the max-health change; otherwise the mob would keep the health it
        // was built with rather than starting full.
        f.setHealth(f.getMaxHealth());
        f.refreshDimensions();
        // Only tags with these prefixes are inherited, along with a per-owner marker that ties
        // each summon to its summoner's UUID.
        for (String t : owner.getTags()) {
            if (t.startsWith("donjon") || t.startsWith("elvania") || t.startsWith("breche")) f.addTag(t);
        }
        f.addTag("elite_summon:" + owner.getUUID());
        if (owner.getTarget() != null) f.setTarget(owner.getTarget());
        lvl.addFreshEntity(f);
        // The trigger is sent only after the entity has been added to the level; flies play no
        // spawn animation, only particles.
        if (kind == Kind.VEX) f.broadcastTrigger("spawn");
        lvl.sendParticles(kind == Kind.VEX ? ParticleTypes.SOUL : ParticleTypes.MYCELIUM,
                at.x, at.y + 0.5, at.z, 12, 0.3, 0.3, 0.3, 0.02);
        return f;
    }

    public Kind kind() {
        // An unrecognised stored name falls back to FLIES instead of throwing.
        try { return Kind.valueOf(entityData.get(DATA_KIND)); } catch (IllegalArgumentException e) { return Kind.FLIES; }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(DATA_KIND, "FLIES");
    }

    @Override
    protected Component getTypeName() {
        return Component.literal(kind() == Kind.VEX ? "Vex" : "Nuée de mouches");
    }

    @Override
    protected void registerGoals() {
        // Melee at priority 2 outranks random flying at 5, so wandering only happens without a
        // target; the true flag keeps chasing a target out of sight.
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.2, true));
        goalSelector.addGoal(5, new WaterAvoidingRandomFlyingGoal(this, 1.0));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // Retaliation outranks hunting: whoever hurt it is chosen before the nearest visible
        // player.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        FlyingPathNavigation nav = new FlyingPathNavigation(this, level);
        // Paths may go through open doorways but never open doors.
        nav.setCanOpenDoors(false);
        nav.setCanFloat(true);
        nav.setCanPassDoors(true);
        return nav;
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // The attack animation is sent before the outcome is known, so it plays even when the hit
        // fails.
        broadcastTrigger("attack");
        boolean ok = super.doHurtTarget(target);
        // Only flies poison, and only on a landed hit: 120 ticks at amplifier 0.
        if (ok && kind() == Kind.FLIES && target instanceof LivingEntity le) {
            le.addEffect(new MobEffectInstance(MobEffects.POISON, 120, 0)); // nuage de mouches
        }
        return ok;
    }

    @Override
    public void tick() {
        super.tick();
        // Lifetime and gravity are handled only on the server; clients just render.
        if (level().isClientSide) return;
        setNoGravity(true);
        // With lifetime 200, the 200th server tick brings it to 0 and removes the mob; a mob
        // already dying is left to its normal death.
        if (--lifetime <= 0 && isAlive()) {
            ((ServerLevel) level()).sendParticles(ParticleTypes.POOF, getX(), getY() + 0.3, getZ(), 8, 0.2, 0.2, 0.2, 0.02);
            discard();
        }
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {}

    @Override
    public boolean causeFallDamage(float dist, float mult, DamageSource src) { return false; }

    @Override
    public boolean isPushedByFluid() { return false; }

    /** Une nuée invoquée ne laisse pas de loot. */
    @Override
    protected void dropAllDeathLoot(ServerLevel level, DamageSource src) {}

    @Override
    protected SoundEvent getAmbientSound() {
        // Flies reuse bee sounds, vex use vex sounds.
        return kind() == Kind.VEX ? SoundEvents.VEX_AMBIENT : SoundEvents.BEE_LOOP_AGGRESSIVE;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource src) {
        return kind() == Kind.VEX ? SoundEvents.VEX_HURT : SoundEvents.BEE_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return kind() == Kind.VEX ? SoundEvents.VEX_DEATH : SoundEvents.BEE_DEATH;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Saving the remaining lifetime means a reloaded swarm still expires on time; without the
        // key, readAdditionalSaveData keeps the current value.
        tag.putInt("EliteLife", lifetime);
        tag.putString("EliteKind", kind().name());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("EliteLife")) lifetime = tag.getInt("EliteLife");
        if (tag.contains("EliteKind")) entityData.set(DATA_KIND, tag.getString("EliteKind"));
    }

    private void broadcastTrigger(String anim) {
        // Sends to every connected player; the controller name must match the "action" controller
        // registered below.
        PacketDistributor.sendToAllPlayers(new TriggerAnimPacket(getId(), "action", anim));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Loops walk or idle depending on movement, blending over 4 ticks.
        controllers.add(new AnimationController<>(this, "movement", 4, state ->
                state.setAndContinue(RawAnimation.begin().thenLoop(state.isMoving() ? "walk" : "idle"))));
        // Runs only while a triggered animation is playing and stops otherwise, so attack and
        // spawn play once and then give way to the movement controller.
        controllers.add(new AnimationController<>(this, "action", 2, state ->
                state.getController().isPlayingTriggeredAnimation() ? PlayState.CONTINUE : PlayState.STOP)
                // Mouches : attack1. Vex : attack.
                .triggerableAnim("attack", RawAnimation.begin().then(
                        kind() == Kind.VEX ? "attack" : "attack1", Animation.LoopType.PLAY_ONCE))
                .triggerableAnim("spawn", RawAnimation.begin().then("spawn", Animation.LoopType.PLAY_ONCE))
                .receiveTriggeredAnimations());
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}

/*
 * Runs a shared server-driven projectile for elite attacks that flies in a straight line without
 * gravity and shows a model chosen by a synced VFX id. shoot aims and launches it, and held builds
 * a motionless copy that waits a number of ticks and then takes its stored launch velocity.
 * Chained setters add poison, piercing, an extra effect or an impact callback. Each server tick
 * checks expiry, then the hold, then collision along the motion vector, then moves it by hand. The
 * callback fires at most once: on a block hit, on a non-piercing entity hit or on expiry.
 */
package com.dornetor.mod.entity.elite;

import com.dornetor.mod.FoxEntities;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Projectile unifié d'attaques élites. Le rendu (client) joue l'{@code idle} du
 * modèle choisi via {@code DATA_VFX}.
 * Supporte le "hold" (suspension puis relâchement) pour les bombardements.
 */
public class EliteProjectileEntity extends Projectile implements GeoEntity {

    /**
     * Synced so that clients pick the model to render; it is fixed at creation.
     */
    private static final EntityDataAccessor<String> DATA_VFX =
            SynchedEntityData.defineId(EliteProjectileEntity.class, EntityDataSerializers.STRING);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private float damage = 4f;
    /**
     * Maximum age in ticks, compared with tickCount.
     */
    private int lifetime = 60;
    /** >0 : reste suspendu avant de lancer {@link #launchVelocity}. */
    private int holdTicks = 0;
    private Vec3 launchVelocity = Vec3.ZERO;
    private boolean poison = false, pierce = false;
    private Holder<MobEffect> effect;
    /**
     * Applied only when effect is non-null.
     */
    private int effectTicks, effectAmp;
    /** Appelé à la position d'impact (sol, entité ou expiration). */
    private Consumer<Vec3> impact;
    /** Ids of entities already struck, so a piercing projectile hits each one only once. */
    private final Set<Integer> hitIds = new HashSet<>();

    public EliteProjectileEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
    }

    /** Projectile général : part dans {@code dir} à {@code speed}. */
    public static EliteProjectileEntity shoot(ServerLevel lvl, LivingEntity owner, String vfxId,
                                              Vec3 from, Vec3 dir, double speed, float damage, int lifetime) {
        EliteProjectileEntity p = new EliteProjectileEntity(FoxEntities.ELITE_PROJECTILE.get(), lvl);
        p.setOwner(owner);
        p.entityData.set(DATA_VFX, vfxId);
        p.damage = damage;
        p.lifetime = lifetime;
        p.setPos(from.x, from.y, from.z);
        // The direction is normalized, so only speed sets the pace: dir (3,0,4) at speed 0.5 moves
        // 0.3 on x and 0.4 on z each tick.
        Vec3 v = dir.normalize().scale(speed);
        p.setDeltaMovement(v);
        p.face(dir);
        lvl.addFreshEntity(p);
        return p;
    }

    /** Variante "pluie" : suspendu {@code hold} ticks puis fonce d'un coup. */
    public static EliteProjectileEntity held(ServerLevel lvl, LivingEntity owner, String vfxId,
                                             Vec3 at, Vec3 dir, double speed, float damage, int hold, int lifetime) {
        // Launched at speed 0 so it hangs in place, but still aimed along dir; the lifetime is
        // extended by hold so the flight after release still lasts lifetime ticks, for example
        // hold 20 and lifetime 40 expire after tick 60.
        EliteProjectileEntity p = shoot(lvl, owner, vfxId, at, dir, 0, damage, lifetime + hold);
        p.holdTicks = hold;
        p.launchVelocity = dir.normalize().scale(speed);
        return p;
    }

    private void face(Vec3 dir) {
        // Yaw comes from atan2(x, z) and pitch from atan2(y, horizontal length); a straight-down
        // dir gives pitch -90.
        this.setYRot((float) Math.toDegrees(Math.atan2(dir.x, dir.z)));
        this.setXRot((float) Math.toDegrees(Math.atan2(dir.y, dir.horizontalDistance())));
        // Copying into the previous rotation stops the first rendered frame from swinging in from
        // zero.
        this.yRotO = getYRot();
        this.xRotO = getXRot();
    }

    public EliteProjectileEntity poison() { this.poison = true; return this; }
    public EliteProjectileEntity pierce() { this.pierce = true; return this; }
    public EliteProjectileEntity effect(Holder<MobEffect> e, int ticks, int amp) { this.effect = e; this.effectTicks = ticks; this.effectAmp = amp; return this; }
    public EliteProjectileEntity onImpact(Consumer<Vec3> f) { this.impact = f; return this; }

    /**
     * The field is cleared before the call, so a later expiry or a nested call from the callback
     * cannot fire it twice.
     */
    private void impact() { if (impact != null) { Consumer<Vec3> f = impact; impact = null; f.accept(position()); } }

    public String vfxId() { return entityData.get(DATA_VFX); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(DATA_VFX, "kunai");
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;

        // With lifetime 60 it ends on tick 61, still running the impact callback at its last
        // position.
        if (tickCount > lifetime) { impact(); this.discard(); return; }

        if (holdTicks > 0) { // suspension avant la chute
            holdTicks--;
            if (holdTicks == 0) {
                setDeltaMovement(launchVelocity);
                level().playSound(null, getX(), getY(), getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1f, 0.7f);
            }
            // Returning here skips both the hit test and movement, so a held projectile never
            // collides while waiting.
            return; // pas de collision ni de déplacement pendant le hold
        }

        // The hit test covers the path of this tick's motion before moving, so thin targets in the
        // way are not skipped over.
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS) onHit(hit);
        // A hit may have discarded it, and then it must not move.
        if (isRemoved()) return;

        Vec3 v = getDeltaMovement();
        // Position is advanced by hand from the motion vector; nothing else in this tick moves it.
        setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
        // Rotation is refreshed only when actually moving, avoiding a meaningless heading from a
        // near-zero vector.
        if (v.lengthSqr() > 1e-6) ProjectileUtil.rotateTowardsMovement(this, 1.0F);
    }

    @Override
    protected boolean canHitEntity(Entity e) {
        // Only living targets can be hit, and never one that EliteAbilities.isAlly accepts.
        return super.canHitEntity(e) && e instanceof LivingEntity && !EliteAbilities.isAlly(e) && !hitIds.contains(e.getId());
    }

    @Override
    protected void onHitEntity(EntityHitResult res) {
        if (!(res.getEntity() instanceof LivingEntity e) || !(level() instanceof ServerLevel lvl)) return;
        Entity owner = getOwner();
        hitIds.add(e.getId());
        // Resetting the immunity window lets every projectile of a volley land, even on a target
        // that was just damaged.
        e.invulnerableTime = 0;
        // The owner is credited only when it is a living entity; otherwise the damage comes from
        // the projectile alone.
        e.hurt(damageSources().mobProjectile(this, owner instanceof LivingEntity o ? o : null), damage);
        if (poison) e.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 0));
        if (effect != null) e.addEffect(new MobEffectInstance(effect, effectTicks, effectAmp));
        lvl.sendParticles(ParticleTypes.CRIT, e.getX(), e.getY() + 1.0, e.getZ(), 8, 0.3, 0.4, 0.3, 0.2);
        // A piercing projectile keeps flying and keeps its impact callback for a later block hit
        // or expiry.
        if (!pierce) { impact(); this.discard(); }
    }

    @Override
    protected void onHit(HitResult res) {
        super.onHit(res);
        // Entity hits are handled in onHitEntity through super; here only a block hit ends the
        // projectile.
        if (!level().isClientSide && res.getType() == HitResult.Type.BLOCK) { impact(); discard(); }
    }

    @Override
    public boolean shouldBeSaved() { return false; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Loops the model's idle animation with no transition time.
        controllers.add(new AnimationController<>(this, "main", 0,
                state -> state.setAndContinue(RawAnimation.begin().thenLoop("idle"))));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}

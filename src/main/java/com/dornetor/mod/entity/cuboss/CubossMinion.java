/*
 * Base class for short-lived boss minions: each one discards itself after lifetime ticks, is never
 * saved or despawned, and ignores damage from the boss and its allies. The animation name and a
 * sequence counter are synced to clients; the GeckoLib controller plays
 * "animation.<modelId>.<anim>" and restarts it whenever the counter changes. Helpers give
 * subclasses a sphere query for targets, a random-player pick and a horizontal knockback.
 */
package com.dornetor.mod.entity.cuboss;

import java.util.List;
import java.util.Set;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public abstract class CubossMinion extends Monster implements GeoEntity, CubossAlly {

    private static final EntityDataAccessor<String> DATA_ANIM = SynchedEntityData.defineId(CubossMinion.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> DATA_SEQ = SynchedEntityData.defineId(CubossMinion.class, EntityDataSerializers.INT);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Starts below any synced value, so the controller's first poll always triggers a reset.
     */
    private int lastSeq = Integer.MIN_VALUE;
    /**
     * Counted against tickCount: with the default of 200, a minion lasts 10 seconds.
     */
    protected int lifetime = 200;

    protected CubossMinion(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    public abstract String modelId();

    protected abstract Set<String> loops();

    protected abstract String firstAnim();

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ANIM, firstAnim());
        builder.define(DATA_SEQ, 0);
    }

    protected void play(String anim) {
        entityData.set(DATA_ANIM, anim);
        // bumping the sequence lets clients restart the same animation
        entityData.set(DATA_SEQ, entityData.get(DATA_SEQ) + 1);
    }

    @Override
    public void tick() {
        super.tick();
        // Removal runs only on the server; clients learn of the removal from the server.
        if (!level().isClientSide && tickCount >= lifetime) discard();
    }

    @Override
    protected void registerGoals() { }

    @Override
    public boolean shouldBeSaved() { return false; }

    @Override
    public boolean removeWhenFarAway(double distance) { return false; }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage from the boss or any ally is refused, so area attacks never hurt their own side.
        if (source.getEntity() instanceof CubossBase || source.getEntity() instanceof CubossAlly) return false;
        return super.hurt(source, amount);
    }

    protected static boolean valid(LivingEntity e) {
        // Non-players always count as valid; creative and spectator players never do.
        return !(e instanceof Player p) || (!p.isCreative() && !p.isSpectator());
    }

    protected List<LivingEntity> victims(Vec3 at, double r) {
        // The box query is coarse; the distance check trims it to a true sphere of radius r.
        return level().getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(r),
                e -> e != this && e.isAlive() && !(e instanceof CubossBase) && !(e instanceof CubossAlly)
                        && valid(e) && e.distanceToSqr(at) <= r * r);
    }

    protected Player randomPlayer(double r) {
        List<Player> ps = level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(r), p -> p.isAlive() && valid(p));
        // Returns null when no eligible player is within r, so callers must check for it.
        return ps.isEmpty() ? null : ps.get(random.nextInt(ps.size()));
    }

    protected void throwAway(LivingEntity e, Vec3 from, double h, double up) {
        Vec3 d = e.position().subtract(from).multiply(1, 0, 1);
        // Only horizontal direction is used; a victim within 0.01 blocks of the source is thrown
        // along +Z to avoid normalizing a zero vector.
        d = d.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : d.normalize();
        e.setDeltaMovement(d.x * h, up, d.z * h);
        // Marks the velocity change so it is sent to the client, which players need in order to
        // actually move.
        e.hurtMarked = true;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A transition length of 2 ticks blends between animations.
        controllers.add(new AnimationController<>(this, "main", 2, state -> {
            int seq = entityData.get(DATA_SEQ);
            if (seq != lastSeq) {
                lastSeq = seq;
                state.getController().forceAnimationReset();
            }
            String anim = entityData.get(DATA_ANIM);
            String name = "animation." + modelId() + "." + anim;
            // Names listed in loops() repeat; all others play once and hold their last frame.
            return state.setAndContinue(loops().contains(anim)
                    ? RawAnimation.begin().thenLoop(name)
                    : RawAnimation.begin().thenPlayAndHold(name));
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}

/*
 * Spawns a frost pillar that lives 100 to 200 ticks, settles onto the ground below its spawn
 * point, and on the server knocks back and hurts nearby entities at tick 25. After that, every 5
 * ticks it sends particles and applies slowness, weakness and mining fatigue. When its lifetime
 * ends, destroy sets a synced broken flag and the entity is discarded 20 ticks later. The client
 * controller watches that flag to switch from the spawn animation to the destroy animation.
 */
package com.dornetor.mod.entity.cuboss;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.FoxParticles;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Lives 100-200 ticks. At tick 25 it hits and knocks back nearby entities,
 * then every 5 ticks emits frost particles and applies slowness, weakness and
 * mining fatigue; when its lifetime ends it breaks and vanishes 20 ticks later.
 */
public class FrostPillarEntity extends Entity implements GeoEntity {

    private static final EntityDataAccessor<Boolean> DATA_BROKEN =
            SynchedEntityData.defineId(FrostPillarEntity.class, EntityDataSerializers.BOOLEAN);
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * The default of 200 is replaced by spawn.
     */
    private int lifetime = 200;
    /**
     * -1 means not broken. tick checks this first and skips all other work once it is set.
     */
    private int brokenAt = -1;

    public FrostPillarEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public static void spawn(ServerLevel lvl, Vec3 at) {
        FrostPillarEntity pillar = new FrostPillarEntity(FoxEntities.FROST_PILLAR.get(), lvl);
        // nextInt(101) yields 0 to 100, so the lifetime is 100 to 200 inclusive.
        pillar.lifetime = 100 + lvl.random.nextInt(101);

        // settle onto ground
        BlockPos.MutableBlockPos pos = BlockPos.containing(at.x, at.y + 1, at.z).mutable();
        // Starts one block above the point and steps down while the block below has an empty
        // collision shape, at most 12 times. For example, with at.y 64 over a solid block at 63,
        // the search starts at 65, steps to 64 and stops there.
        for (int i = 0; i < 12 && lvl.getBlockState(pos.below()).getCollisionShape(lvl, pos.below()).isEmpty(); i++) pos.move(0, -1, 0);
        pillar.moveTo(at.x, pos.getY(), at.z, lvl.random.nextFloat() * 360, 0);
        lvl.addFreshEntity(pillar);

        lvl.playSound(null, at.x, at.y, at.z, SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 3, 0.5F);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(DATA_BROKEN, false);
    }

    public boolean isBroken() { return entityData.get(DATA_BROKEN); }

    /**
     * Runs only once and only on the server; later calls return early.
     */
    public void destroy() {
        if (isBroken() || level().isClientSide) return;
        entityData.set(DATA_BROKEN, true);
        brokenAt = tickCount;
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.BLOCKS, 3, 0.2F);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 3, 0.2F);
    }

    @Override public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel lvl)) return;

        if (brokenAt >= 0) {
            if (tickCount - brokenAt >= 20) discard();
            return;
        }
        // spawn impact
        if (tickCount == 25) {
            lvl.playSound(null, getX(), getY(), getZ(), SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR, SoundSource.BLOCKS, 3, 0.8F);
            lvl.playSound(null, getX(), getY(), getZ(), SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 3, 0.75F);
            lvl.playSound(null, getX(), getY(), getZ(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.BLOCKS, 3, 1.2F);
            for (LivingEntity e : victims(4.0)) {
                // Clearing invulnerableTime lets the 1 magic damage land even right after another
                // hit. Victims are pushed horizontally away at scale 2.0 and 0.7 up. An entity
                // exactly at the center is pushed toward +X. hurtMarked flags the new velocity to
                // be sent.
                e.invulnerableTime = 0;
                e.hurt(damageSources().magic(), 1);
                Vec3 d = e.position().subtract(position()).multiply(1, 0, 1);
                d = d.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : d.normalize();
                e.setDeltaMovement(d.x * 2.0, 0.7, d.z * 2.0);
                e.hurtMarked = true;
            }
        }
        // freeze effects + particles every 5 ticks
        if (tickCount > 25 && tickCount % 5 == 0) {
            lvl.sendParticles(FoxParticles.FROST_BREATH.get(), getX(), getY() + 1.5, getZ(),
                    2, 3.0, 1.5, 3.0, 0.01);
            lvl.sendParticles(FoxParticles.FROST_SNOWFLAKE.get(), getX(), getY() + 2.0, getZ(),
                    3, 4.0, 2.0, 4.0, 0.01);
            for (LivingEntity e : victims(4.0)) {
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 2));
                e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30, 2));
                e.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 30, 2));
            }
        }
        // After destroy, the brokenAt branch at the top runs first on every later tick, so only
        // the 20-tick wait remains.
        if (tickCount >= lifetime) destroy();
    }

    /**
     * Selects from the bounding box inflated by the radius, then keeps entities within a
     * horizontal circle. Vertical reach is limited only by the box. Cuboss bosses and allies are
     * excluded, as are creative and spectator players.
     */
    private List<LivingEntity> victims(double radius) {
        return level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(radius),
                e -> e.isAlive() && !(e instanceof CubossBase) && !(e instanceof CubossAlly)
                        && !(e instanceof Player p && (p.isCreative() || p.isSpectator()))
                        && e.position().subtract(position()).multiply(1, 0, 1).lengthSqr() <= radius * radius);
    }

    /**
     * Blocks movement only between the impact and the break.
     */
    @Override public boolean canBeCollidedWith() { return tickCount > 25 && !isBroken(); }
    @Override public boolean isPickable() { return false; }
    @Override public boolean shouldBeSaved() { return false; }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}

    /**
     * Tracks the last broken value seen by the client controller.
     */
    private boolean lastBroken;

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar reg) {
        reg.add(new AnimationController<>(this, "main", 0, state -> {
            boolean b = isBroken();
            // Resetting the controller when the flag flips makes the destroy animation start from
            // its first frame instead of continuing the held spawn animation.
            if (b != lastBroken) { lastBroken = b; state.getController().forceAnimationReset(); }
            return state.setAndContinue(RawAnimation.begin().thenPlayAndHold("animation.frosty_snow_pillar." + (b ? "destroy" : "spawn")));
        }));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}

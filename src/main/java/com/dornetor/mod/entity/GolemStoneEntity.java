/*
 * A stone projectile thrown by a moss sentinel: it flies straight out, hits the first valid living
 * target or a block, bounces, and then homes back to its thrower to be absorbed. The server owns
 * all logic in tick, which checks in order for an entity hit, then a block hit, then the range
 * limit. Any of these sets `returning`, which switches the stone to a short gravity bounce and
 * then to homing flight. The thrower is looked up by UUID every tick, and the stone reports back
 * through stoneReturned when it is absorbed or times out. Clients only extrapolate position from
 * the synced velocity and spawn debris in the colour of the variant's block.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.FoxEntities;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Снаряд-камень Мхового стража. Не физическая сущность: вылетает
 * прямолинейно (без гравитации), отскакивает при попадании в блок,
 * бьёт мобов/игроков (наносит урон от имени стража, откидывает и даёт
 * стихийный эффект: поджог у базальтового, замедление у ледяного,
 * доп. магический урон у аметистового), затем летит обратно и впитывается.
 *
 * Столкновение идёт только с LivingEntity; хозяин, враждебные мобы,
 * спектаторы и игроки в креативе не задеваются.
 *
 * Клиент просто двигает камень по синхронизированной скорости
 * и периодически спавнит осыпку.
 */
public class GolemStoneEntity extends Entity implements GeoEntity {

    /**
     * The variant is synced as its enum ordinal, so clients can pick the debris block and renderer
     * without any other packet.
     */
    private static final EntityDataAccessor<Integer> DATA_VARIANT =
            SynchedEntityData.defineId(GolemStoneEntity.class, EntityDataSerializers.INT);

    private static final double SPEED_OUT = 0.95;   // тяжёлый камень летит быстро
    private static final double SPEED_BACK = 0.55;
    private static final double MAX_RANGE = 22.0;
    /**
     * The number of ticks the bounce arc lasts before homing begins.
     */
    private static final int BOUNCE_TICKS = 8;
    /**
     * A stone older than 200 ticks is discarded, so a stone that cannot reach home does not live
     * forever.
     */
    private static final int MAX_LIFE = 200;

    /**
     * Only the UUID is kept, and the sentinel is re-resolved from the level every tick. If it
     * unloads or dies, the stone disappears.
     */
    private UUID owner;
    private boolean returning;
    /**
     * The origin for the range check. It stays at ZERO until launch sets it.
     */
    private Vec3 start = Vec3.ZERO;
    private int index;
    /**
     * The remaining bounce ticks. While this is positive, the return flight follows the gravity
     * arc instead of homing.
     */
    private int bounce;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public GolemStoneEntity(EntityType<?> type, Level level) {
        super(type, level);
        // noPhysics disables vanilla movement and collision, so tick moves the stone manually with
        // setPos.
        this.noPhysics = true;
    }

    public static GolemStoneEntity create(ServerLevel level, MossSentinelEntity golem,
                                          MossSentinelEntity.Variant variant, int index) {
        GolemStoneEntity e = FoxEntities.GOLEM_STONE.get().create(level);
        // Returns null if the entity type cannot create an instance, so callers must check before
        // calling launch.
        if (e == null) return null;
        e.owner = golem.getUUID();
        e.index = index;
        e.getEntityData().set(DATA_VARIANT, variant.ordinal());
        return e; // позицию и скорость задаёт launch()
    }

    public void launch(Vec3 from, Vec3 dir) {
        this.start = from;
        this.moveTo(from.x, from.y, from.z, 0, 0);
        // The velocity is dir scaled by 0.95. A unit direction therefore covers the 22-block range
        // in about 24 ticks.
        this.setDeltaMovement(dir.scale(SPEED_OUT));
    }

    public MossSentinelEntity.Variant variant() {
        return MossSentinelEntity.Variant.byIndex(this.getEntityData().get(DATA_VARIANT));
    }

    public BlockState blockState() {
        // The stone block is resolved from the variant's id string through the block registry on
        // every call.
        return BuiltInRegistries.BLOCK
                .get(ResourceLocation.parse(this.variant().stoneBlock))
                .defaultBlockState();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_VARIANT, 0);
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 pos = this.position();
        Vec3 v = this.getDeltaMovement();

        if (this.level().isClientSide) {
            // The client does not know the return state. It just follows the velocity the server
            // last synced.
            this.setPos(pos.add(v)); // по синхронизированной скорости
            if (this.random.nextFloat() < 0.5F) {
                this.level().addParticle(new BlockParticleOption(ParticleTypes.BLOCK, this.blockState()),
                        this.getX(), this.getY(), this.getZ(), 0, 0, 0);
            }
            return;
        }

        ServerLevel level = (ServerLevel) this.level();
        MossSentinelEntity golem = (owner != null
                && level.getEntity(owner) instanceof MossSentinelEntity g && g.isAlive()) ? g : null;
        if (golem == null || tickCount > MAX_LIFE) {
            // Even after a timeout, the living owner is notified, so its count of thrown stones
            // stays in step.
            if (golem != null) golem.stoneReturned();
            this.discard();
            return;
        }

        if (!returning) {
            Vec3 next = pos.add(v);

            // 1) Удар по живым целям (игрокам и мобам) по пути.
            List<LivingEntity> hits = level.getEntitiesOfClass(LivingEntity.class,
                    this.getBoundingBox().expandTowards(v).inflate(0.3), e -> canHit(e, golem));
            if (!hits.isEmpty()) {
                // Only the first entity found is hit. hit runs before startBounce because it reads
                // the still-outbound velocity for knockback.
                hit(level, golem, hits.get(0));
                startBounce(v);
            }

            // 2) Столкновение с блоком — камень рикошетит.
            if (!returning) {
                BlockHitResult clip = level.clip(new ClipContext(pos, next,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
                if (clip.getType() != HitResult.Type.MISS) {
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, this.blockState()),
                            clip.getLocation().x, clip.getLocation().y, clip.getLocation().z, 10, 0.2, 0.2, 0.2, 0.1);
                    level.playSound(null, this.blockPosition(), SoundEvents.STONE_HIT, SoundSource.HOSTILE, 0.8F, 0.8F);
                    startBounce(v);
                }
            }

            // 3) Долетел до предела без удара — разворот.
            if (!returning) {
                // The distance is compared squared: 22² = 484. The stone turns back with no bounce
                // arc and starts homing at once.
                if (next.distanceToSqr(start) > MAX_RANGE * MAX_RANGE) returning = true;
            }
            if (!returning) {
                this.setPos(next); // прямой полёт
                return;
            }
        }

        // Возврат: сперва отскок — подскакивает и падает, затем летит к хозяину и впитывается.
        if (bounce > 0) {
            bounce--;
            // Each bounce tick keeps 78% of the velocity and adds 0.02 of downward pull. The first
            // tick turns 0.38 upward into 0.38 × 0.78 − 0.02 ≈ 0.276.
            Vec3 grav = this.getDeltaMovement().scale(0.78).add(0, -0.02, 0);
            this.setDeltaMovement(grav);
            this.setPos(this.position().add(grav));
            return;
        }

        // The target point is raised by 1.35 times the sentinel's scale, so larger sentinels catch
        // the stone higher.
        Vec3 home = golem.position().add(0, 1.35 * golem.getScale(), 0);
        Vec3 d = home.subtract(this.position());
        // Absorption happens within 1 block of the target point. This releases the owner's stone
        // slot and ends the entity.
        if (d.length() < 1.0) {
            golem.stoneReturned();
            level.playSound(null, golem.blockPosition(), SoundEvents.STONE_PLACE, SoundSource.HOSTILE, 0.5F, 1.4F);
            this.discard();
            return;
        }
        // The return speed ramps with age and is capped. At tickCount 50 it is 0.55 + 0.20 = 0.75,
        // and it reaches the 0.9 cap from tick 65 on.
        double speed = Math.min(SPEED_BACK + Math.max(0, tickCount - 30) * 0.01, 0.9);
        // The step is capped at the remaining distance, so the stone cannot overshoot the target
        // point.
        Vec3 tv = d.normalize().scale(Math.min(speed, d.length()));
        this.setDeltaMovement(tv);
        this.setPos(this.position().add(tv));
    }

    /** Разворот назад — короткий отскок с падением. */
    private void startBounce(Vec3 v) {
        returning = true;
        bounce = BOUNCE_TICKS;
        Vec3 h = new Vec3(-v.x, 0, -v.z);
        // A purely vertical velocity would normalize a zero vector, so the horizontal recoil is
        // zeroed instead.
        h = h.lengthSqr() < 1.0e-6 ? Vec3.ZERO : h.normalize();
        // The stone recoils 0.35 horizontally against its travel and is tossed 0.38 upward.
        this.setDeltaMovement(h.scale(0.35).add(0, 0.38, 0));
    }

    /** Кого камень может ударить: живой, не хозяин, не враждебный моб, не спектатор/креативщик. */
    private boolean canHit(LivingEntity e, MossSentinelEntity golem) {
        // The owner is excluded explicitly, and Enemy excludes all other hostile mobs, so sentinel
        // stones never hurt their allies.
        return e.isAlive() && e != golem && !(e instanceof Enemy) && !e.isSpectator()
                && !(e instanceof Player p && p.isCreative());
    }

    private void hit(ServerLevel level, MossSentinelEntity golem, LivingEntity e) {
        MossSentinelEntity.Variant v = this.variant();
        float base = (float) golem.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // Damage is 60% of the thrower's current ATTACK_DAMAGE, credited to the sentinel through
        // the projectile source.
        e.hurt(this.damageSources().mobProjectile(this, golem), base * 0.6F);
        Vec3 pv = this.getDeltaMovement().normalize();
        double kb = v == MossSentinelEntity.Variant.GRANITE ? 1.1 : 0.4;
        // Granite stones knock harder, with 1.1 instead of 0.4 horizontally and 0.45 instead of
        // 0.25 upward.
        e.push(pv.x * kb, 0.25 + (v == MossSentinelEntity.Variant.GRANITE ? 0.2 : 0.0), pv.z * kb);
        // hurtMarked makes the server send the pushed velocity to the target's client, which
        // matters for players.
        e.hurtMarked = true;

        switch (v) { // эффект стихии камня
            case BASALT -> e.igniteForSeconds(4);
            // The slowdown lasts 60 ticks (3 seconds) at amplifier 1, which is Slowness II.
            case ICE -> e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1));
            // The invulnerability window left by the first hit is cleared, so this second hurt
            // call applies in full.
            case AMETHYST -> {
                e.invulnerableTime = 0;
                e.hurt(this.damageSources().indirectMagic(this, golem), 2.0F);
            }
            default -> { }
        }
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, this.blockState()),
                e.getX(), e.getY() + e.getBbHeight() / 2, e.getZ(), 14, 0.3, 0.3, 0.3, 0.1);
        level.playSound(null, e.blockPosition(), SoundEvents.STONE_BREAK, SoundSource.HOSTILE, 0.9F, 1.2F);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The spin loops forever with no transition time, whatever the stone's state.
        controllers.add(new AnimationController<>(this, "spin", 0,
                state -> state.setAndContinue(RawAnimation.begin().thenLoop("animation.golem_stone.spin"))));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return this.cache; }
    /**
     * The stone is neither pickable nor damageable, so players cannot hit it or deflect it.
     */
    @Override public boolean isPickable() { return false; }
    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    /**
     * The stone is never written to disk. Together with the empty NBT methods, this means thrown
     * stones vanish when their chunk unloads.
     */
    @Override public boolean shouldBeSaved() { return false; }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { }
}

/*
 * A short-lived spike hazard spawned by the golem's erupt attack. For a warning period, clients
 * draw a pink ring of dust where it will strike, and on the server a following spike moves along
 * with its target. At the synced eruptAt tick, the server plays the eruption effects and then
 * damages and launches nearby non-enemy entities for five ticks, hitting each at most once. It
 * removes itself 40 ticks after erupting and is never saved.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.FoxEntities;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * {@link CrystalGolemEntity}'s Crystal Erupt: an amethyst spike telegraphed for a
 * beat, then shooting vertically out of the ground at the stored position.
 */
public class CrystalSpikeEntity extends Entity implements GeoEntity {
    /**
     * The base warning time in ticks before eruption. The delay passed to spawn is added on top of
     * it.
     */
    public static final int WARN = 14;
    private static final double RADIUS = 1.4;
    private static final float DAMAGE = 7.0F;
    private static final DustParticleOptions PINK =
            new DustParticleOptions(new Vector3f(0.95F, 0.3F, 0.9F), 1.2F);
    /**
     * The eruption tick is synced so that the client's erupted() check agrees with the server and
     * the warning particles stop on time.
     */
    private static final EntityDataAccessor<Integer> DATA_ERUPT_AT =
            SynchedEntityData.defineId(CrystalSpikeEntity.class, EntityDataSerializers.INT);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * The owner and followed target are held only in memory, because the save methods store
     * nothing and the spike is not saved.
     */
    private UUID owner;
    private int targetId = -1;
    /**
     * Entity ids already damaged by this spike, so a victim takes only one hit across the whole
     * damage window.
     */
    private final Set<Integer> hit = new HashSet<>();

    public CrystalSpikeEntity(EntityType<?> type, Level level) {
        super(type, level);
        // Physics is turned off so the spike stays where it is placed and is not moved by gravity
        // or collision.
        this.noPhysics = true;
    }

    public static void spawn(ServerLevel level, CrystalGolemEntity golem, Vec3 at,
                             LivingEntity follow, int delay) {
        CrystalSpikeEntity e = FoxEntities.CRYSTAL_SPIKE.get().create(level);
        // Nothing spawns if the entity type cannot create an instance.
        if (e == null) return;
        e.owner = golem.getUUID();
        e.targetId = follow == null ? -1 : follow.getId();
        // For example, a delay of 5 makes the spike erupt at tickCount 19.
        e.entityData.set(DATA_ERUPT_AT, WARN + delay);
        // The height is snapped down to a whole block. The +0.01 keeps a height like 63.999 on
        // block 64 instead of dropping it to 63.
        e.moveTo(at.x, Math.floor(at.y + 0.01), at.z, level.random.nextFloat() * 360F, 0);
        level.addFreshEntity(e);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults to WARN until spawn overrides it.
        builder.define(DATA_ERUPT_AT, WARN);
    }

    private int eruptAt() {
        return entityData.get(DATA_ERUPT_AT);
    }

    public boolean erupted() {
        return tickCount >= eruptAt();
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            if (!erupted()) {
                for (int i = 0; i < 3; i++) {
                    double a = random.nextDouble() * Math.PI * 2;
                    double r = random.nextDouble() * RADIUS;
                    level().addParticle(PINK, getX() + Math.cos(a) * r, getY() + 0.1, getZ() + Math.sin(a) * r,
                            0, 0, 0);
                }
                if (random.nextFloat() < 0.4f) {
                    level().addParticle(ParticleTypes.END_ROD,
                            getX() + (random.nextDouble() - 0.5) * RADIUS * 2, getY() + 0.1,
                            getZ() + (random.nextDouble() - 0.5) * RADIUS * 2, 0, 0.05, 0);
                }
            }
            return;
        }
        ServerLevel level = (ServerLevel) level();
        // The spike's lifetime ends 40 ticks after eruption, which also ends the held animation.
        if (tickCount >= eruptAt() + 40) {
            discard();
            return;
        }
        // The eruption sound and burst play once, on the exact eruption tick.
        if (tickCount == eruptAt()) {
            level.playSound(null, blockPosition(), SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE, 1.6F, 0.7F);
            level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 1.4F, 1.2F);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.AMETHYST_BLOCK.defaultBlockState()),
                    getX(), getY() + 0.3, getZ(), 30, 0.7, 0.3, 0.7, 0.15);
        }
        if (!erupted()) {
            // Before erupting, keep tracking the followed target while it stays close.
            if (level.getEntity(targetId) instanceof LivingEntity t && t.isAlive() && t.distanceToSqr(this) < 4) {
                setPos(t.getX(), Math.floor(t.getY() + 0.01), t.getZ());
            }
            return;
        }
        // Damage applies only on ticks eruptAt through eruptAt+4, which is five ticks. Later ticks
        // simply wait for the spike to be discarded.
        if (tickCount > eruptAt() + 4) return;

        // If the golem can no longer be found, the damage still applies but carries no attacker.
        Entity ownerE = owner == null ? null : level.getEntity(owner);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(RADIUS, 1.0, RADIUS),
                x -> x.isAlive() && !(x instanceof Enemy)
                        && !(x instanceof Player p && (p.isCreative() || p.isSpectator())))) {
            // This trims the box to a horizontal cylinder of radius 1.7 around the spike.
            if (e.position().subtract(position()).multiply(1, 0, 1).length() > 1.7) continue;
            if (!hit.add(e.getId())) continue;
            // Clearing the hurt cooldown lets this hit land even right after another one, such as
            // a neighbouring spike or the slam.
            e.invulnerableTime = 0;
            e.hurt(damageSources().mobAttack(ownerE instanceof LivingEntity l ? l : null), DAMAGE);
            // Victims are thrown upward at 0.8 while their horizontal speed is cut to 30%.
            e.setDeltaMovement(e.getDeltaMovement().x * 0.3, 0.8, e.getDeltaMovement().z * 0.3);
            e.hurtMarked = true;
        }
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Every attempt to damage the spike returns false.
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller plays the eruption animation from spawn and holds its last frame, with no
        // blend time.
        controllers.add(new AnimationController<>(this, "main", 0,
                state -> state.setAndContinue(RawAnimation.begin()
                        .thenPlayAndHold("animation.crystal_spike.erupt"))));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}

// Stand-in for Minecraft (net.minecraft.world.entity.AreaEffectCloud): holds only what this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;

public class AreaEffectCloud extends Entity {
    private final List<MobEffectInstance> effects = new ArrayList<>();
    private int duration = 600;
    private int waitTime = 20;
    private float radius = 3.0F;
    private float radiusOnUse;
    private float radiusPerTick;
    private ParticleOptions particle;
    private LivingEntity owner;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public AreaEffectCloud(Level level, double x, double y, double z) {
        this(EntityType.AREA_EFFECT_CLOUD, level);
        setPos(x, y, z);
    }

    public void addEffect(MobEffectInstance effect) {
        effects.add(effect);
    }

    public List<MobEffectInstance> getEffects() {
        return effects;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setRadiusOnUse(float radiusOnUse) {
        this.radiusOnUse = radiusOnUse;
    }

    public void setRadiusPerTick(float radiusPerTick) {
        this.radiusPerTick = radiusPerTick;
    }

    public void setParticle(ParticleOptions particle) {
        this.particle = particle;
    }

    public LivingEntity getOwner() {
        return owner;
    }

    public void setOwner(LivingEntity owner) {
        this.owner = owner;
    }

    /**
     * Grows or shrinks by radiusPerTick and ends when its time or its radius runs out; after the wait, every 5 ticks it
     * gives its effects to the living entities inside its radius.
     */
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            return;
        }
        if (tickCount >= waitTime + duration) {
            discard();
            return;
        }
        radius += radiusPerTick;
        if (radius < 0.5F) {
            discard();
            return;
        }
        // Vanilla measures only horizontal distance and waits each target's reapplication delay
        // (20 ticks by default) before hitting it again; here full 3D distance is used and every
        // target inside is hit each 5 ticks.
        if (tickCount >= waitTime && tickCount % 5 == 0 && !effects.isEmpty()) {
            for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(radius, 0.5, radius), e -> e.isAlive() && distanceToSqr(e) <= radius * radius)) {
                for (MobEffectInstance effect : effects) {
                    target.addEffect(new MobEffectInstance(effect), owner);
                }
                radius += radiusOnUse;
            }
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Vanilla also saves the effects, particle and owner, so a cloud read back here has an
        // empty effect list.
        tag.putInt("Duration", duration);
        tag.putInt("WaitTime", waitTime);
        tag.putFloat("Radius", radius);
        tag.putFloat("RadiusOnUse", radiusOnUse);
        tag.putFloat("RadiusPerTick", radiusPerTick);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        duration = tag.getInt("Duration");
        waitTime = tag.getInt("WaitTime");
        radius = tag.getFloat("Radius");
        radiusOnUse = tag.getFloat("RadiusOnUse");
        radiusPerTick = tag.getFloat("RadiusPerTick");
    }
}

/*
 * Slime projectile fired by shoot(), which sets its owner, start position and a noisy direction at
 * a fixed speed. Each tick it first casts along its current motion for a hit, then moves itself by
 * its delta movement with no drag or gravity, and it disappears after 40 ticks. Any hit goes
 * through onHit, which lets the base class dispatch to onHitEntity and then discards the bullet on
 * the server. canHitEntity keeps it from hitting the slime boss, its minions, other bullets and
 * VFX entities. The bullet is never saved with the world.
 */
package com.dornetor.mod.entity.cuboss;

import com.dornetor.mod.FoxEntities;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Projectile de slime : sans gravité, vélocité constante, despawn après 2s sans impact.
 *  À l'impact : dégâts (10% de l'attaque du tireur, 0.5 sinon) + recul, 25% de chance de
 *  jouer le vfx slime_hitfx et 5% d'invoquer un esclave slime si le tireur est le Cuboss slime. */
public class SlimeBulletEntity extends Projectile implements GeoEntity {
    /**
     * Blocks per tick; with the 40-tick limit a bullet travels at most about 40 * 1.6 = 64 blocks.
     */
    private static final double SPEED = 1.6;

    public SlimeBulletEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
    }

    /** Tire une balle de from vers aim ; plus accuracy est faible, plus la direction est bruitée. */
    public static void shoot(ServerLevel lvl, LivingEntity owner, Vec3 from, Vec3 aim, double accuracy) {
        SlimeBulletEntity bullet = new SlimeBulletEntity(FoxEntities.SLIME_BULLET.get(), lvl);
        bullet.setOwner(owner);
        bullet.setPos(from.x, from.y, from.z);
        Vec3 dir = aim.subtract(from).normalize();
        // Spread grows as accuracy drops: accuracy 1 gives no noise, and 0.5 gives triangle
        // offsets up to ±0.3 sideways and ±0.15 vertically on the unit direction, which is then
        // normalised again so speed stays 1.6.
        double noise = (1.0 - accuracy) * 0.6;
        dir = dir.add(lvl.random.triangle(0.0, noise), lvl.random.triangle(0.0, noise * 0.5),
                lvl.random.triangle(0.0, noise)).normalize();
        bullet.setDeltaMovement(dir.scale(SPEED));
        lvl.addFreshEntity(bullet);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    public void tick() {
        super.tick();
        // The bullet is discarded on the first tick past 40, before any hit test, so it never hits
        // anything after that.
        if (this.tickCount > 40) { this.discard(); return; }
        // The hit test uses the current motion before the position is advanced, so it covers the
        // segment the bullet is about to cross.
        HitResult hr = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hr.getType() != HitResult.Type.MISS) onHit(hr);
        Vec3 m = getDeltaMovement();
        // Movement is applied here from the stored delta movement, which nothing scales, so the
        // velocity stays exactly as shoot() set it.
        setPos(getX() + m.x, getY() + m.y, getZ() + m.z);
        ProjectileUtil.rotateTowardsMovement(this, 1.0F);
    }

    @Override
    protected boolean canHitEntity(Entity t) {
        // Hits are limited to what the base Projectile allows, and slime-side entities and VFX are
        // excluded so the boss's own volleys pass through its allies and each other.
        return super.canHitEntity(t)
                && !(t instanceof CubossSlimeEntity)
                && !(t instanceof SlimeMinionEntity)
                && !(t instanceof SlimeBulletEntity)
                && !(t instanceof CubossVfxEntity);
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        if (!(hit.getEntity() instanceof LivingEntity target)) return;
        if (!(level() instanceof ServerLevel sl)) return;
        Entity owner = getOwner();
        // 10% de l'attaque du tireur, 0.5 si le tireur n'est pas vivant.
        float dmg = owner instanceof LivingEntity ml
                ? (float) (ml.getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.1) : 0.5f;
        // Bypass invulnérabilité de contact entre bullets simultanés.
        target.invulnerableTime = 0;
        // The owner is passed as the attacker only when it is a LivingEntity; otherwise the damage
        // source has no attacker. For example, an owner with 20 attack damage makes the bullet
        // deal 2.
        target.hurt(damageSources().mobProjectile(this, owner instanceof LivingEntity ml ? ml : null), dmg);
        // Recul dans le sens du projectile (XZ + petit lift Y).
        Vec3 dir = getDeltaMovement().multiply(1, 0, 1).normalize().scale(0.3);
        // The push is horizontal along the bullet's flight, 0.3 long, with a fixed 0.05 lift;
        // hurtMarked makes the game resend the target's velocity so the push shows up.
        target.push(dir.x, 0.05, dir.z);
        target.hurtMarked = true;
        // Particules de slime au point d'impact.
        sl.sendParticles(new BlockParticleOption(
                        ParticleTypes.BLOCK,
                        Blocks.LIME_WOOL.defaultBlockState()),
                target.getX(), target.getY() + 1.0, target.getZ(), 10, 0.2, 0.5, 0.2, 0.1);
        // 25% : vfx slime_hitfx au point d'impact.
        if (random.nextFloat() < 0.25f) {
            CubossVfxEntity.spawn(sl, "slime_hitfx", "spawn",
                    target.position().add(0, 1.0, 0), random.nextFloat() * 360f, 0.5f, 5);
        }
        // 5% : invocation d'un esclave slime sur la cible (tireur = Cuboss slime).
        if (random.nextFloat() < 0.05f && owner instanceof CubossSlimeEntity) {
            SlimeMinionEntity child = new SlimeMinionEntity(FoxEntities.SLIME_MINION.get(), sl);
            child.setVariant(random.nextInt(4));  // variante de couleur au hasard
            child.moveTo(target.getX(), target.getY() + 0.5, target.getZ(), random.nextFloat() * 360f, 0);
            sl.addFreshEntity(child);
        }
    }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        // super.onHit routes to onHitEntity or the block handler first; the bullet is then removed
        // on the server whether it hit an entity or a block.
        if (!level().isClientSide) this.discard();
    }

    @Override public boolean shouldBeSaved() { return false; }

    // --- Animation GeckoLib -----------------------------------------------------
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single controller loops the idle animation for as long as the bullet exists.
        controllers.add(new AnimationController<>(this, "main", 0,
                st -> st.setAndContinue(RawAnimation.begin().thenLoop("animation.slime_bullet.idle"))));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}

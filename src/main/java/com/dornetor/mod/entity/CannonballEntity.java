/*
 * Flies a cannon shot whose ammo kind is read from its carried item on every call and whose
 * strength comes from a power value set by the caller. On the client each tick only draws a trail.
 * On the server each tick first tests the path just travelled against nearby ships, punching holes
 * through ship damage and bursting once enough hulls are pierced. It then handles water entry and
 * the lifetime cap. Ordinary block or entity collisions go through onHit, which bursts and removes
 * the ball, so every path ends in burst or plain discard.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.FoxItems;
import com.dornetor.mod.ship.Cannons;
import com.dornetor.mod.ship.ShipDamage;
import com.dornetor.mod.ship.ShipEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Boulet du canon du navire.
 * Vol → impact → petite explosion (sans casse de blocs) ; en chemin, il perce les coques des
 * navires qu'il traverse. Chaque type ajoute son effet :
 *  - NORMAL : dégâts directs plus forts ;
 *  - FIRE   : embrase les créatures proches ;
 *  - POISON : nuage de poison à l'impact.
 * Le type vient de l'item tiré ; les dégâts suivent le multiplicateur de puissance.
 */
public class CannonballEntity extends ThrowableItemProjectile {
    public CannonballEntity(EntityType<? extends CannonballEntity> type, Level level) {
        super(type, level);
    }

    public CannonballEntity(Level level, LivingEntity shooter) {
        super(FoxEntities.CANNONBALL.get(), shooter, level);
    }

    @Override
    protected Item getDefaultItem() {
        return FoxItems.CANNONBALL.get();
    }

    @Override
    protected double getDefaultGravity() {
        // Returns the per-tick downward pull used by the projectile physics.
        return 0.035;
    }

    // Id du navire tireur : son propre volume est ignoré pendant les premiers ticks.
    private int fromShip = -1;

    /**
     * Must be called before the first tick for the shooter's own ship to be skipped during launch;
     * the default -1 matches no ship.
     */
    public void fromShip(int shipId) {
        this.fromShip = shipId;
    }

    /**
     * Read only in the server hit logic: 1.5 or more adds a second hole per hull and raises the
     * burst threshold.
     */
    private float power = 1f;

    /** Multiplicateur de puissance (dégâts, perçage, explosion). */
    public void setPower(float power) {
        this.power = power;
    }

    /** Type du boulet = celui de l'item tiré. */
    public ShipDamage.Ammo ammo() {
        return Cannons.ammoOf(getItem());
    }

    /** Coques percées jusqu'ici — le boulet éclate après 2 (3 à puissance forte). */
    private int hulls;
    /**
     * World point of the last pierced hull, used to keep one hull wall from counting twice.
     */
    private Vec3 lastHull;
    /** Ticks depuis l'entrée dans l'eau, -1 = encore à l'air libre. */
    private int wet = -1;

    @Override
    public void tick() {
        // The position is captured before super.tick moves the ball, so hitShips can test the full
        // segment travelled this tick.
        Vec3 prev = position();
        super.tick();
        // super.tick can end in onHit, which discards the ball, so nothing else may run after
        // that.
        if (isRemoved()) return;
        // The client only spawns trail particles; all damage, sounds and removal are decided on
        // the server.
        if (level().isClientSide) {
            ShipDamage.Ammo a = ammo();
            level().addParticle(a == ShipDamage.Ammo.FIRE ? ParticleTypes.FLAME
                    : a == ShipDamage.Ammo.POISON ? ParticleTypes.WITCH : ParticleTypes.SMOKE,
                    getX(), getY(), getZ(), 0, 0, 0);
            if (a == ShipDamage.Ammo.FIRE) {
                level().addParticle(ParticleTypes.SMOKE, getX(), getY(), getZ(), 0, 0.02, 0);
            }
            return;
        }
        // A pierced hull repositions and slows the ball, so the water and lifetime checks wait
        // until the next tick.
        if (hitShips(prev, position())) return;
        // Tombe à l'eau : éclaboussures + bulles, puis s'enfonce et disparaît.
        if (isInWater()) {
            ServerLevel sl = (ServerLevel) level();
            // The wet counter starts at -1, so the splash, sound and surface cloud happen once, on
            // the first tick in water.
            if (wet < 0) {
                sl.sendParticles(ParticleTypes.SPLASH, getX(), getY() + 0.5, getZ(),
                        80, 0.8, 0.3, 0.8, 0.4);
                sl.sendParticles(ParticleTypes.BUBBLE, getX(), getY(), getZ(), 20, 0.5, 0.5, 0.5, 0.1);
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_SPLASH,
                        SoundSource.PLAYERS, 2f, 0.6f);
                // Le nuage toxique en surface lorsque le boulet touche l'eau.
                if (ammo() == ShipDamage.Ammo.POISON) poisonCloud(getY() + 0.6);
                wet = 0;
            } else {
                sl.sendParticles(ParticleTypes.BUBBLE, getX(), getY(), getZ(), 3, 0.1, 0.1, 0.1, 0.02);
            }
            // The counter reaches 1 on the entry tick, so the ball goes on the 26th tick in water,
            // or sooner once its speed drops below 0.1 blocks per tick.
            if (++wet > 25 || getDeltaMovement().lengthSqr() < 0.01) discard();
        }
        // Caps the lifetime at 200 ticks wherever the ball is.
        if (tickCount > 200) discard();
    }

    /**
     * Le boulet perce les navires sur sa trajectoire (segment prev→next). À 2 coques percées
     * (3 à puissance forte) il éclate contre la coque. Retourne true si une coque a été touchée.
     */
    private boolean hitShips(Vec3 prev, Vec3 next) {
        double len = prev.distanceTo(next);
        // A near-still ball has no segment to sample, which also avoids dividing by a zero length
        // below.
        if (len < 1e-4) return false;
        for (ShipEntity ship : level().getEntitiesOfClass(ShipEntity.class,
                new AABB(prev, next).inflate(48))) {
            // Only the firing ship is ignored, and only for the first 12 ticks, so the ball can
            // leave its own hull but still hit that ship later.
            if (ship.getId() == fromShip && tickCount < 12) continue;
            // Navire trop loin du segment : ignoré.
            if (ship.distanceToSqr(next) > (ship.radius() + len + 4) * (ship.radius() + len + 4)) {
                continue;
            }
            // For example a 1.0-block segment gives 4 samples, at 0.25, 0.5, 0.75 and 1.0 of the
            // way; the start point is skipped because the previous tick already tested it.
            int steps = Math.max(1, (int) Math.ceil(len / 0.3));
            // Échantillonne le segment tous les 0,3 bloc, en coordonnées locales du navire.
            for (int j = 1; j <= steps; j++) {
                Vec3 world = prev.lerp(next, j / (double) steps);
                Vec3 loc = ship.toLocal(world);
                // x and z are rounded to the nearest integer while y is floored, so a local x of
                // 2.6 falls in cell 3 and a local y of 2.6 in cell 2.
                BlockPos cell = new BlockPos(Mth.floor(loc.x + 0.5),
                        Mth.floor(loc.y), Mth.floor(loc.z + 0.5));
                BlockState state = ship.blocks().get(cell);
                // Empty cells and blocks with no collision shape, such as plants or air, let the
                // ball pass.
                if (state == null || state.getCollisionShape(EmptyBlockGetter.INSTANCE,
                        BlockPos.ZERO).isEmpty()) continue;
                // Trop près de la dernière coque percée : ignoré.
                if (lastHull != null && world.distanceTo(lastHull) < 1.7) continue;
                // Coque percée : trou réel (hit) + effets + ralentissement.
                ship.damage().hit(loc, ammo());
                // Puissance forte : perce aussi juste au-dessus.
                if (power >= 1.5f) ship.damage().hit(loc.add(0, 0.6, 0), ammo());
                hulls++;
                // With power 1 the second pierced hull bursts the ball; with power 1.5 or more it
                // takes the third.
                if (hulls >= (power >= 1.5f ? 3 : 2)) {
                    burst(world);
                    discard();
                    return true;
                }
                ServerLevel sl = (ServerLevel) level();
                sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                        world.x, world.y, world.z, 24, 0.3, 0.3, 0.3, 0.15);
                sl.playSound(null, world.x, world.y, world.z, SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR,
                        SoundSource.PLAYERS, 1.2f, 0.8f);
                // Each hull cuts speed to 62 percent, and the ball is moved onto the hit point so
                // the next tick's segment starts there.
                setDeltaMovement(getDeltaMovement().scale(0.62));
                setPos(world.x, world.y, world.z);
                lastHull = world;
                // Returning at the first hull stops any other ship from being hit in the same
                // tick.
                return true;
            }
        }
        return false;
    }

    /** Éclatement : petite explosion (sans casse de blocs) dont la force suit la puissance,
     *  puis nuage de poison ou embrasement alentour selon le type. */
    private void burst(Vec3 pos) {
        // The radius grows with power: 1.4 at power 1, 1.575 at power 1.5.
        // ExplosionInteraction.NONE leaves blocks intact.
        level().explode(this, pos.x, pos.y, pos.z,
                1.4f * (0.75f + 0.25f * power), Level.ExplosionInteraction.NONE);
        ShipDamage.Ammo a = ammo();
        if (a == ShipDamage.Ammo.POISON) poisonCloud(pos.y);
        if (a == ShipDamage.Ammo.FIRE) {
            // Fire ammo sets every living entity within 2.2 blocks of the burst point alight for 5
            // seconds.
            for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class,
                    new AABB(pos, pos).inflate(2.2))) {
                e.igniteForSeconds(5);
            }
        }
    }

    /** Nuage de poison de 10 secondes à la position du boulet, à la hauteur donnée. */
    private void poisonCloud(double y) {
        // The cloud takes x and z from the ball but y from the argument, so a water hit can place
        // it above the surface.
        AreaEffectCloud cloud = new AreaEffectCloud(level(), getX(), y, getZ());
        cloud.setRadius(2.8f);
        // The radius shrinks by 0.004 per tick, from 2.8 down to 2.0 over the 200-tick life.
        cloud.setRadiusPerTick(-0.004f);
        cloud.setDuration(200);
        cloud.setWaitTime(0);
        // Each touch gives 120 ticks of Poison at amplifier 1, which is level II.
        cloud.addEffect(new MobEffectInstance(MobEffects.POISON, 120, 1));
        // The owner is passed on only when the shooter is a living entity.
        if (getOwner() instanceof LivingEntity living) cloud.setOwner(living);
        level().addFreshEntity(cloud);
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        super.onHitEntity(hit);
        Entity target = hit.getEntity();
        ShipDamage.Ammo a = ammo();
        // Dégâts directs, plus forts pour le boulet normal.
        target.hurt(damageSources().thrown(this, getOwner()),
                (a == ShipDamage.Ammo.NORMAL ? 16f : 10f) * power);
        if (a == ShipDamage.Ammo.FIRE) target.igniteForSeconds(6);
        if (a == ShipDamage.Ammo.POISON && target instanceof LivingEntity living) {
            living.addEffect(new MobEffectInstance(MobEffects.POISON, 160, 1));
        }
    }

    @Override
    protected void onHit(HitResult result) {
        // The base onHit sends entity hits to onHitEntity, so direct damage lands before the
        // burst.
        super.onHit(result);
        if (level().isClientSide) return;
        burst(result.getLocation());
        discard();
    }
}

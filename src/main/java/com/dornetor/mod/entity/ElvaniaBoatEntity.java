/*
 * A rideable GeckoLib-animated boat built on vanilla Boat physics, which drops its own item and
 * seats up to four passengers at fixed offsets. Each tick, the side that controls it turns its
 * heading toward where the pilot is looking, at a capped rate. The animation controller shows
 * "sail" while either paddle is active and "idle" otherwise.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.FoxItems;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Le navire d'Elvania — un bateau d'eau animé par GeckoLib.
 *
 * <p>Étend {@link Boat} (physique et contrôle natifs Minecraft) ; le cap suit
 * progressivement le regard du pilote. Animations "idle" et "sail" (thenLoop).
 *
 * @see FoxEntities#ELVANIA_BOAT
 */
public class ElvaniaBoatEntity extends Boat implements GeoEntity {

    // === Animations (boucles sans fin) ===
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.elvania_boat.idle");
    private static final RawAnimation SAIL = RawAnimation.begin().thenLoop("animation.elvania_boat.sail");

    /**
     * GeckoLib stores this boat's animation state in this cache, which getAnimatableInstanceCache
     * returns.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public ElvaniaBoatEntity(EntityType<? extends Boat> type, Level level) {
        super(type, level);
    }

    public ElvaniaBoatEntity(Level level, double x, double y, double z) {
        this(FoxEntities.ELVANIA_BOAT.get(), level);
        this.setPos(x, y, z);
        // Setting the previous-tick position to the spawn point keeps the first rendered frames
        // from interpolating in from the origin.
        this.xo = x;
        this.yo = y;
        this.zo = z;
    }

    @Override
    public Item getDropItem() {
        return FoxItems.ELVANIA_BOAT.get();
    }

    // "idle" tant qu'aucune pagaie ne bouge, "sail" dès que le pilote rame.
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "movement", 4, state ->
                state.setAndContinue(this.getPaddleState(0) || this.getPaddleState(1) ? SAIL : IDLE)));
    }

    /**
     * Tourne le navire vers le cap du pilote : si l'écart dépasse 1°, on applique
     * une fraction de l'écart à {@code getYRot}, plafonnée par tick (plafond plus
     * élevé quand le navire avance).
     */
    @Override
    public void tick() {
        super.tick();
        // Only applies on the instance that simulates the boat, and only when the controlling
        // passenger is a player.
        if (this.getControllingPassenger() instanceof Player rider && this.isControlledByLocalInstance()) {
            // wrapDegrees keeps the gap within -180 to 180, so the boat always turns the short
            // way.
            float diff = Mth.wrapDegrees(rider.getYRot() - this.getYRot());
            if (Math.abs(diff) > 1.0f) {
                // 0.0004 is a squared speed, so the boat counts as moving above 0.02 blocks per
                // tick horizontally.
                boolean moving = this.getDeltaMovement().horizontalDistanceSqr() > 0.0004D;
                float cap = moving ? 2.5f : 1.2f;    // plafond par tick
                // For example, a 30° gap gives 3.6, which is capped to 2.5 when moving or 1.2 when
                // still; a 5° gap gives 0.6 uncapped.
                float step = Mth.clamp(diff * 0.12f, -cap, cap);
                this.setYRot(this.getYRot() + step);
            }
        }
    }

    /**
     * Sièges (x, y, z) dans le repère du navire, par ordre d'embarquement ;
     * le premier passager est le pilote.
     */
    private static final double[][] SEATS = {
            { 0.00, 1.60, -2.10 },  // 0 : pilote
            { -0.75, 0.95, 1.20 },
            { 0.75, 0.95, 1.20 },
            { 0.00, 0.95, 3.00 },
    };

    @Override
    protected int getMaxPassengers() {
        // The seat table sets capacity, so adding a row allows one more passenger.
        return SEATS.length;
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dims, float scale) {
        // The index follows the order passengers were added; -1 (not found) is clamped to seat 0,
        // and overflow to the last seat.
        int index = this.getPassengers().indexOf(passenger);
        double[] s = SEATS[Math.min(Math.max(index, 0), SEATS.length - 1)];
        // Rotating by the negative yaw in radians turns the seat offset with the boat's heading.
        return new Vec3(s[0], s[1], s[2]).yRot(-this.getYRot() * ((float) Math.PI / 180F));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}

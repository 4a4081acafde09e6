/*
 * Shows a fixed, unkillable crate that only reports clicks and plays animations. Left and right
 * clicks on the server are passed to ServerBridge with the player and the crate's block position,
 * plus a flag that is true for left clicks. The server picks an animation with playAnim, which
 * writes ANIM and bumps ANIM_SEQ. The client's GeckoLib controller compares ANIM_SEQ with the last
 * number it played and starts the animation built from the tier and the name. The crate has no AI,
 * takes no damage or knockback, and is never written to the world save.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.bridge.ServerBridge;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Caisse au sol : invulnérable, immobile, non poussable et jamais sauvegardée.
 * Les clics (gauche comme droit) sont transmis au serveur via ServerBridge. Son animation est
 * pilotée par la synchro ANIM/ANIM_SEQ ; le nom de l'animation suit le tier de la caisse.
 */
public class CrateEntity extends PathfinderMob implements GeoEntity {
    /**
     * Synced so the client can build the animation name; it defaults to "bronze" until setTier is
     * called.
     */
    public static final EntityDataAccessor<String> TIER = SynchedEntityData.defineId(CrateEntity.class, EntityDataSerializers.STRING);
    public static final EntityDataAccessor<String> ANIM = SynchedEntityData.defineId(CrateEntity.class, EntityDataSerializers.STRING);
    // Compteur de synchro : incrémenté à chaque playAnim, pour rejouer même une animation
    // identique à la précédente.
    public static final EntityDataAccessor<Integer> ANIM_SEQ = SynchedEntityData.defineId(CrateEntity.class, EntityDataSerializers.INT);
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Starts at -1 so the first controller pass differs from the initial sequence 0; the empty
     * default ANIM then means nothing plays.
     */
    private int lastPlayedSeq = -1;

    public CrateEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // With no gravity and movement zeroed every tick, the crate stays where it was spawned.
        setInvulnerable(true);
        setSilent(true);
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(TIER, "bronze");
        b.define(ANIM, "");
        b.define(ANIM_SEQ, 0);
    }

    /** Jamais sauvegardée avec le monde. */
    @Override
    public boolean shouldBeSaved() { return false; }

    public static AttributeSupplier.Builder createAttributes() {
        // Speed and follow range of 0 stop pathfinding from moving it; the large health is never
        // used up because hurt always refuses damage.
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 1000.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.FOLLOW_RANGE, 0.0);
    }

    @Override protected void registerGoals() {}               // aucune IA
    @Override public boolean removeWhenFarAway(double d) { return false; }
    @Override public boolean isPushable() { return false; }
    /**
     * Returning false means no damage, hurt animation or death, whatever the source.
     */
    @Override public boolean hurt(DamageSource s, float a) { return false; }
    @Override public boolean isInvulnerableTo(DamageSource s) { return true; }
    @Override public void push(double x, double y, double z) {}
    @Override public void knockback(double d, double x, double z) {}

    @Override
    public void tick() {
        super.tick();
        setDeltaMovement(Vec3.ZERO); // toujours immobile
    }

    /** Clic gauche : transmis au serveur (côté serveur seulement) ; l'attaque elle-même est
     *  toujours ignorée. */
    @Override
    public boolean skipAttackInteraction(Entity attacker) {
        // The click is forwarded only on the server, and returning true always cancels the normal
        // attack, so the crate takes no hit.
        if (!level().isClientSide && attacker instanceof Player player) {
            ServerBridge.forwardCrateInteract(player.getUUID(),
                    blockPosition().getX(), blockPosition().getY(), blockPosition().getZ(), true);
        }
        return true;
    }

    public String tier() {
        return entityData.get(TIER);
    }

    public void setTier(String tier) {
        entityData.set(TIER, tier);
    }

    /** Joue l'animation demandée. */
    public void playAnim(String anim) {
        entityData.set(ANIM, anim);
        // ANIM is set before the counter, so a client that sees the new number also reads the new
        // name.
        entityData.set(ANIM_SEQ, entityData.get(ANIM_SEQ) + 1);
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // mobInteract can run once for each hand, so only the main hand forwards the click; this
        // keeps one right click to one server message.
        if (!level().isClientSide && hand == InteractionHand.MAIN_HAND) {
            ServerBridge.forwardCrateInteract(player.getUUID(),
                    blockPosition().getX(), blockPosition().getY(), blockPosition().getZ(), false);
        }
        // SUCCESS is returned for both hands and on both sides, so the click goes no further to
        // items or blocks.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A transition time of 0 switches to a new animation at once, with no blending.
        controllers.add(new AnimationController<>(this, "crate", 0, this::animate));
    }

    private PlayState animate(AnimationState<CrateEntity> state) {
        int seq = entityData.get(ANIM_SEQ);
        // This keeps one synced request to one start, even though the controller runs every frame.
        if (seq == lastPlayedSeq) return PlayState.CONTINUE; // déjà joué pour ce numéro
        lastPlayedSeq = seq;
        String anim = entityData.get(ANIM);
        if (!anim.isEmpty()) {
            // animation.crate_<tier>.<anim>
            String name = "animation.crate_" + tier() + "." + anim;
            LoggerFactory.getLogger("FoxCrate").info("[Caisse] animation demandée : {} (seq {})", name, seq);
            state.setAndContinue(RawAnimation.begin().thenPlay(name));
        }
        return PlayState.CONTINUE;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}

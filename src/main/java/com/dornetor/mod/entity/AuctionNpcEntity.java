/*
 * A stationary merchant mob whose only behaviour is to open the auction screen, through
 * ServerBridge on the server, for the player who clicks it. It never moves and has no AI goals. It
 * cannot be damaged. It is not despawned for distance and is not written to disk with its chunk,
 * so it exists only until it is unloaded. A single GeckoLib controller keeps it looping its idle
 * animation.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.bridge.ServerBridge;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.slf4j.LoggerFactory;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Entité marchand : immobile et invulnérable, ouvre l'hôtel des ventes au clic.
 */
public class AuctionNpcEntity extends PathfinderMob implements GeoEntity {

    /**
     * Per-instance GeckoLib state, handed back to the library through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public AuctionNpcEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.setInvulnerable(true);
        this.setCustomName(Component.literal("Marchand"));
        this.setCustomNameVisible(false);
    }

    @Override
    public boolean shouldBeSaved() { return false; }

    public static AttributeSupplier.Builder createAttributes() {
        // Zero movement speed and zero follow range, together with the empty goal list, keep the
        // entity in place.
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 2000.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.FOLLOW_RANGE, 0.0);
    }

    @Override
    protected void registerGoals() {}

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // This line logs on every call, on both the client and the server.
        LoggerFactory.getLogger("AuctionNpcEntity")
                .info("[AuctionNpc DEBUG] mobInteract() appelé, clientSide=" + this.level().isClientSide);
        // Only the server opens the screen, keyed by the player's UUID; the client still returns
        // SUCCESS so the hand swings and the click is not passed on.
        if (!this.level().isClientSide) {
            ServerBridge.openAuctionScreen(player.getUUID());
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Empêche le despawn du marchand lorsque les joueurs s'éloignent.
     */
    @Override
    public boolean removeWhenFarAway(double distanceSq) {
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Uses a 5-tick transition and always plays the looping idle clip.
        controllers.add(new AnimationController<>(this, "movement", 5, state ->
                state.setAndContinue(RawAnimation.begin().thenLoop("idle"))
        ));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}

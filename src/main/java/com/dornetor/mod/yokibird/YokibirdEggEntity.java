/*
 * Stationary egg mob that hatches into a baby Yokibird after five player cracks. Right-clicks and
 * player hits both go through crack, which checks the placer, a lockout between cracks and whether
 * hatching has begun. The fifth accepted crack starts the hatchTicks countdown, which tick
 * decrements on the server until hatch spawns a baby tamed to the last cracker and discards the
 * egg. Crack count, preset color and placer are saved; the egg never despawns and resists pushes
 * and knockback.
 */
package com.dornetor.mod.yokibird;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.drakonin.DrakoninCompanion;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Œuf de Yokibird : objet posable. Clic droit 5x (fissure, "toc" à chaque coup)
 * puis éclosion en {@link YokibirdBabyEntity} après une courte attente.
 */
public class YokibirdEggEntity extends Mob implements GeoEntity {

    /**
     * At 20 ticks per second, LOCKOUT is 1.3 seconds and HATCH_TICKS just under 3 seconds.
     */
    private static final int CRACKS = 5;
    private static final int LOCKOUT = 26;     // ~1.3 s entre deux fissures
    private static final int HATCH_TICKS = 59; // ~3 s d'animation "éclode"

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Accepted cracks so far, saved as Cracks.
     */
    private int cracks;
    /**
     * Ticks left before the next crack is accepted, decremented on the server each tick.
     */
    private int lockout;
    /**
     * -1 means not hatching; a non-negative value means the countdown has started and cracking is
     * refused.
     */
    private int hatchTicks = -1;
    private int presetColor = -1;
    /**
     * Set on every accepted crack, so the player who cracks last becomes the baby's owner.
     */
    private UUID hatcher;
    /**
     * When null, any player may crack the egg.
     */
    private UUID placer;

    public YokibirdEggEntity(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        // Marked persistent, and removeWhenFarAway is always false, so the egg never despawns.
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Zero speed and full knockback resistance, together with isPushable false, keep the egg
        // where it was put.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    /** Couleur imposée (commande). &lt;0 = aléatoire à l'éclosion. */
    public void setPresetColor(YokibirdColor c) { this.presetColor = (c == null) ? -1 : c.ordinal(); }

    public void setPlacer(UUID who) { this.placer = who; }

    @Override public boolean isPushable() { return false; }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // A hit from a player counts as a crack, just like a right-click; returning false means no
        // damage is applied.
        if (source.getEntity() instanceof Player p) crack(p);
        return false; // jamais cassé par les dégâts
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        crack(player);
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    private void crack(Player player) {
        // Cracking is refused on the client, for NoAi eggs, during the lockout and once hatching
        // has begun.
        if (level().isClientSide || isNoAi() || lockout > 0 || hatchTicks >= 0) return;
        // Players in creative mode may crack eggs placed by others.
        if (placer != null && !placer.equals(player.getUUID()) && !player.getAbilities().instabuild) {
            player.displayClientMessage(Component.literal("Cet œuf n'est pas à toi.")
                    .withStyle(s -> s.withColor(0xB8BFCC)), true);
            return;
        }
        // The lockout starts on each accepted crack, so quick repeated clicks count only once per
        // 26 ticks.
        lockout = LOCKOUT;
        cracks++;
        hatcher = player.getUUID();
        playSound(SoundEvents.TURTLE_EGG_CRACK, 1.0F, 1.1F + this.random.nextFloat() * 0.2F);
        // Example: the fifth accepted crack makes cracks 5, sets hatchTicks to 59 and plays
        // "eclode"; the first four play "interact".
        if (cracks >= CRACKS) {
            hatchTicks = HATCH_TICKS;
            YokibirdNet.trigger(this, "action", "eclode");
            player.displayClientMessage(Component.literal("L'œuf éclot !")
                    .withStyle(s -> s.withColor(0xF5BF7A)), true);
        } else {
            YokibirdNet.trigger(this, "action", "interact");
            player.displayClientMessage(Component.literal(
                    "L'œuf se fissure… (" + cracks + "/" + CRACKS + ")")
                    .withStyle(s -> s.withColor(0xB8BFCC)), true);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Both counters run only on the server, where crack and hatch act.
        if (level().isClientSide) return;
        if (lockout > 0) lockout--;
        // Starting at 59, hatch runs on the 59th server tick after the final crack.
        if (hatchTicks > 0 && --hatchTicks == 0) hatch((ServerLevel) level());
    }

    private void hatch(ServerLevel level) {
        // nextInt(6) covers the six colors; byIndex also wraps any stored preset.
        YokibirdColor c = presetColor >= 0 ? YokibirdColor.byIndex(presetColor)
                : YokibirdColor.byIndex(this.random.nextInt(6));
        YokibirdBabyEntity baby = FoxEntities.YOKIBIRD_BABY.get().create(level);
        if (baby != null) {
            baby.moveTo(getX(), getY(), getZ(), getYRot(), 0.0F);
            baby.setColor(c);
            // If the last cracker is not in this level, the baby spawns untamed, unlinked and with
            // no message.
            Player owner = hatcher == null ? null : level.getPlayerByUUID(hatcher);
            if (owner != null) {
                baby.tame(owner);
                if (owner instanceof ServerPlayer sp) DrakoninCompanion.link(sp, baby, null);
                owner.displayClientMessage(Component.literal("Un bébé Yokibird " + c.fr
                        + " est né ! Il rejoint ton écurie (onglet Montures, touche I).")
                        .withStyle(s -> s.withColor(c.color)), true);
            }
            level.addFreshEntity(baby);
        }
        // The effects and discard run even when the baby could not be created, so the egg is used
        // up either way.
        level.sendParticles(ParticleTypes.POOF,
                getX(), getY() + 0.5, getZ(), 12, 0.2, 0.2, 0.2, 0.05);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                getX(), getY() + 0.5, getZ(), 20, 0.4, 0.4, 0.4, 0.0);
        playSound(SoundEvents.TURTLE_EGG_HATCH, 1.0F, 1.1F);
        discard();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Cracks", cracks);
        tag.putInt("PresetColor", presetColor);
        // The placer is written only when set, and reading treats a missing key as null, so an
        // unowned egg stays open to all after a reload.
        if (placer != null) tag.putUUID("Placer", placer);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        cracks = tag.getInt("Cracks");
        // A missing key gives -1, a random color, rather than getInt's default 0, which would
        // force ORANGE.
        presetColor = tag.contains("PresetColor") ? tag.getInt("PresetColor") : -1;
        placer = tag.hasUUID("Placer") ? tag.getUUID("Placer") : null;
    }

    @Override public boolean removeWhenFarAway(double d) { return false; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The idle loop plays continuously, with no blend time.
        controllers.add(new AnimationController<>(this, "idle", 0,
                state -> state.setAndContinue(RawAnimation.begin().thenLoop("animation.yokibird_egg.idle"))));
        // Plays only triggered animations: "interact" once per crack and "eclode" held on its last
        // frame until the egg is discarded.
        controllers.add(new AnimationController<>(this, "action", 0,
                state -> state.getController().isPlayingTriggeredAnimation() ? PlayState.CONTINUE : PlayState.STOP)
                .triggerableAnim("interact", RawAnimation.begin().then(
                        "animation.yokibird_egg.interact", Animation.LoopType.PLAY_ONCE))
                .triggerableAnim("eclode", RawAnimation.begin().then(
                        "animation.yokibird_egg.eclode", Animation.LoopType.HOLD_ON_LAST_FRAME))
                .receiveTriggeredAnimations());
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}

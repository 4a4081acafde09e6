/*
 * Implements an egg entity that players crack by hitting or right-clicking it, and that hatches a
 * tamed baby after five cracks. crack enforces a lockout between hits and counts them; the fifth
 * hit starts a countdown that tick decrements on the server, and hatch runs when it reaches zero.
 * The baby is tamed by the last hitter, linked into their mount collection through
 * DrakoninCompanion.link, and the egg then removes itself. The server plays animations by firing
 * named triggers on the action controller.
 */
package com.dornetor.mod.drakonin;

import com.dornetor.mod.FoxEntities;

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
 * Œuf de Drakonin (une entité, pas un item). Le joueur le frappe :
 * 1/5, 2/5, 3/5, 4/5… puis l'éclosion au 5e coup. On ne peut frapper qu'un
 * coup toutes les 1.3 s. Au 5e : éclosion ~3 s plus tard (anim « eclode ») d'un
 * bébé Drakonin au type aléatoire ou préréglé, attribué au joueur. L'œuf ne
 * disparaît qu'après avoir donné le bébé.
 */
public class DrakoninEggEntity extends Mob implements GeoEntity {
    /** Coups nécessaires pour enclencher l'éclosion. */
    private static final int CRACKS = 5;
    /** ≤ 1 coup / 1.3 s (26 t) pour jouer l'animation interact. */
    private static final int LOCKOUT = 26;
    /** Durée de l'anim « eclode » avant que le bébé naisse (~3 s). */
    private static final int HATCH_TICKS = 59;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Saved, so an egg reloaded partway keeps its progress.
     */
    private int cracks;
    private int lockout;
    /**
     * Stays -1 until the fifth crack; crack refuses any hit once it is 0 or more.
     */
    private int hatchTicks = -1;          // ≥0 = compte à rebours avant l'éclosion
    private int presetType = -1;          // -1 = Drakonin aléatoire
    /**
     * Set on every accepted crack, so the player who lands the fifth hit becomes the owner.
     */
    private UUID hatcher;

    public DrakoninEggEntity(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        // Persistence, together with removeWhenFarAway returning false, keeps the egg from
        // despawning.
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Zero movement speed and full knockback resistance keep the egg in place when hit.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    /** Type précis du bébé (œuf de collection).
     *  null = Drakonin aléatoire. */
    public void setPresetType(DrakoninType t) { this.presetType = t == null ? -1 : t.ordinal(); }

    // ===== interactions =====

    @Override
    public boolean isPushable() { return false; }

    /** Impossible de tuer l'œuf : un coup de joueur le fissure. Chaque coup
     *  joue une animation, on ne peut donc frapper qu'un coup toutes les 1.3 s. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Only player-caused damage cracks it; returning false means no damage is applied, so the
        // egg cannot die from attacks.
        if (source.getEntity() instanceof Player p) this.crack(p);
        return false;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Right-click counts as a hit too; success is reported even when crack ignored the click.
        this.crack(player);
        return InteractionResult.sidedSuccess(this.level().isClientSide);
    }

    private void crack(Player player) {
        // Ignored on the client, with AI disabled, during the lockout, or once hatching began.
        // Example: a hit 10 ticks after the last one does nothing and does not reset the lockout.
        if (this.level().isClientSide || this.isNoAi() || lockout > 0 || hatchTicks >= 0) return;
        lockout = LOCKOUT;
        cracks++;
        this.hatcher = player.getUUID();
        this.playSound(SoundEvents.TURTLE_EGG_CRACK, 1.0F, 0.8F + this.random.nextFloat() * 0.2F);
        // Hits 1 to 4 play interact; the fifth starts the countdown and the eclode animation.
        if (cracks >= CRACKS) {
            hatchTicks = HATCH_TICKS;   // lance l'éclosion (bébé après l'anim)
            DrakoninNet.trigger(this, "action", "eclode");
            player.displayClientMessage(Component.literal("L'œuf éclot !")
                    .withStyle(s -> s.withColor(0xF5BF7A)), true);
        } else {
            DrakoninNet.trigger(this, "action", "interact");
            player.displayClientMessage(Component.literal("L'œuf se fissure… (" + cracks + "/5)")
                    .withStyle(s -> s.withColor(0xB8BFCC)), true);
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) return;
        // One tick off the lockout per server tick, so accepted hits are at least 26 ticks apart.
        if (lockout > 0) lockout--;
        // Decremented only while positive, so hatch fires once, 59 ticks after the fifth hit.
        if (hatchTicks > 0 && --hatchTicks == 0) this.hatch((ServerLevel) this.level());
    }

    /** Fin de l'anim « eclode » : naît un bébé Drakonin au type aléatoire ou
     *  préréglé (collection), attribué au joueur, puis l'œuf disparaît. */
    private void hatch(ServerLevel level) {
        // With no preset, an index from 0 to 7 is drawn for byIndex.
        DrakoninType t = presetType >= 0 ? DrakoninType.byIndex(presetType)
                : DrakoninType.byIndex(this.random.nextInt(8));
        // create may return null; then no baby appears but the egg still plays effects and
        // disappears.
        DrakoninBabyEntity baby = FoxEntities.DRAKONIN_BABY.get().create(level);
        if (baby != null) {
            baby.moveTo(this.getX(), this.getY(), this.getZ(), this.getYRot(), 0F);
            baby.setDrakoninType(t);
            // getPlayerByUUID only finds a player in this level; otherwise the baby spawns untamed
            // and unlinked.
            Player owner = hatcher == null ? null : level.getPlayerByUUID(hatcher);
            if (owner != null) {
                // Taming first sets the owner, which tickEntity and onDeath later use to find the
                // player; link also stamps the baby's generation before it is added to the world.
                baby.tame(owner);
                // compte comme une MONTURE possédée
                boolean linked = owner instanceof ServerPlayer sp
                        && DrakoninCompanion.link(sp, baby, null);
                owner.displayClientMessage(Component.literal(linked
                        ? "Un bébé Drakonin " + t.suffix + " est né ! Touche I : le ranger ou l'appeler."
                        : "Un bébé Drakonin " + t.suffix + " est né (libre : tu en as déjà un lié).")
                        .withStyle(s -> s.withColor(t.color)), true);
            }
            level.addFreshEntity(baby);
        }
        level.sendParticles(ParticleTypes.EXPLOSION, this.getX(), this.getY() + 0.5, this.getZ(),
                2, 0.2, 0.2, 0.2, 0);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, this.getX(), this.getY() + 0.5, this.getZ(),
                20, 0.4, 0.4, 0.4, 0);
        this.playSound(SoundEvents.TURTLE_EGG_HATCH, 1.0F, 1.0F);
        this.discard();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Cracks", cracks);
        // PresetType is written even when it is -1.
        tag.putInt("PresetType", presetType);
        tag.putInt("HatchTicks", hatchTicks);
        if (hatcher != null) tag.putUUID("Hatcher", hatcher);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        cracks = tag.getInt("Cracks");
        // A tag without PresetType reads as -1, meaning random.
        presetType = tag.contains("PresetType") ? tag.getInt("PresetType") : -1;
        hatchTicks = tag.contains("HatchTicks") ? tag.getInt("HatchTicks") : -1;
        hatcher = tag.hasUUID("Hatcher") ? tag.getUUID("Hatcher") : null;
    }

    @Override
    public boolean removeWhenFarAway(double dist) { return false; }

    // ===== GeckoLib =====

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The idle controller loops forever; the action controller plays only while a triggered
        // animation runs, so it stays idle until the server fires interact or eclode.
        controllers.add(new AnimationController<>(this, "idle", 0, state ->
                state.setAndContinue(RawAnimation.begin().thenLoop("animation.drakonin_egg.idle"))));
        // eclode holds its last frame, so the egg stays open until it is discarded.
        controllers.add(new AnimationController<>(this, "action", 0, state ->
                state.getController().isPlayingTriggeredAnimation()
                        ? PlayState.CONTINUE : PlayState.STOP)
                .triggerableAnim("interact",
                        RawAnimation.begin().then("animation.drakonin_egg.interact", Animation.LoopType.PLAY_ONCE))
                .triggerableAnim("eclode",
                        RawAnimation.begin().then("animation.drakonin_egg.eclode", Animation.LoopType.HOLD_ON_LAST_FRAME))
                .receiveTriggeredAnimations());
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}

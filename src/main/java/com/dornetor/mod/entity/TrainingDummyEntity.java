/*
 * A stationary mob with a huge health pool that measures the damage it takes and shows it as its
 * custom name: the last hit, the DPS over the current session and the session total. hurt measures
 * the real damage from the change in health, updates the session, renames the dummy and sends a
 * hit animation to the clients tracking it. A session ends after RESET_TICKS ticks without a hit;
 * tick then restores full health and the idle name, and the next hit starts counting from zero. A
 * sneaking player with an empty main hand can take it back as an item unless the saved flag marks
 * it fixed.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.network.TriggerAnimPacket;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Mannequin d'entraînement : il ne riposte jamais, affiche le dernier coup, le DPS
 * et le total des dégâts, et joue une animation de coup, plus marquée quand le coup
 * est puissant. PV massifs pour encaisser n'importe quoi. Pas d'IA.
 */
public class TrainingDummyEntity extends Mob implements GeoEntity {

    /** PV largement au-dessus de n'importe quel dégât pour faire un total exploitable. */
    private static final float POOL = 1_000_000f;
    /** Silence au-delà duquel la mesure repart à zéro. */
    private static final int RESET_TICKS = 100;

    private static final RawAnimation IDLE =
            RawAnimation.begin().thenLoop("animation.training_dummy.idle");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Session sums; none of these are saved, so a reload starts a fresh session.
     */
    private float total;
    private float last;
    private int hits;
    /**
     * -1 means no hit since creation or load.
     */
    private int firstHitTick = -1;
    private int lastHitTick = -1;
    // Fixé : ne peut pas être ramassé par un joueur.
    private boolean fixed;

    public TrainingDummyEntity(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        // No AI on creation; readAdditionalSaveData applies it again on load.
        setNoAi(true);
        setPersistenceRequired();
        idleName();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // The maximum health is POOL, so ordinary hits never get near zero.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, POOL)
                // Bloque le knockback vanilla de base : seul le recul d'animation passe.
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Dégâts qui ignorent l'invulnérabilité (/kill, vide) : le mannequin disparaît.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // Removal happens only on the server, but both sides report the hit as taken.
            if (!level().isClientSide) discard();
            return true;
        }
        // All measurement runs on the server; clients see it through the synced custom name.
        if (level().isClientSide) return false;
        float before = getHealth();
        boolean hit = super.hurt(source, amount);
        // Measured from health rather than amount, so armour, resistances and invulnerability
        // frames are taken into account; a hit reduced to nothing stops here without changing the
        // session.
        float dealt = before - getHealth();
        if (dealt <= 0) return hit;
        // Sous 50 % des PV, le pool est remis au plein.
        if (getHealth() < getMaxHealth() * 0.5f) setHealth(getMaxHealth());

        // Starts a new session on the first hit or after a gap of more than RESET_TICKS ticks.
        if (firstHitTick < 0 || tickCount - lastHitTick > RESET_TICKS) {
            // Nouvelle segmentation : on repart de zéro.
            total = 0;
            hits = 0;
            firstHitTick = tickCount;
        }
        total += dealt;
        last = dealt;
        hits++;
        lastHitTick = tickCount;

        updateName();
        // Coups d'au moins 12 : animation forte.
        triggerAnimSynced(dealt >= 12 ? "hit_strong" : "hit");
        return hit;
    }

    /** Affiche les dégâts à la place du vrai nom. */
    private void updateName() {
        // Seconds between the first and last hit, at least 1; e.g. a first hit at tick 0, a last
        // at tick 50 and a total of 25 gives 2.5 s and a DPS of 10.0, while a single hit shows its
        // own value as DPS.
        float window = Math.max(1f, (lastHitTick - firstHitTick) / 20f);
        setCustomName(Component.literal(fmt(last)).withStyle(ChatFormatting.GOLD)
                .append(Component.literal(" · DPS ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(fmt(total / window)).withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(" · Σ ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(fmt(total)).withStyle(ChatFormatting.WHITE)));
        setCustomNameVisible(true);
    }

    private void idleName() {
        setCustomName(Component.literal("Mannequin").withStyle(ChatFormatting.GOLD));
        setCustomNameVisible(true);
    }

    private static String fmt(float v) {
        // Values of 100 or more are rounded to whole numbers, e.g. 250.6 shows as 251; smaller
        // ones keep one decimal with a French comma, e.g. 12.34 shows as 12,3.
        return v >= 100f ? String.valueOf(Math.round(v)) : String.format(Locale.FRANCE, "%.1f", v);
    }

    @Override
    public void tick() {
        super.tick();
        // Nothing to reset until the first hit.
        if (level().isClientSide || lastHitTick < 0) return;
        // Fin de segmentation : affichage remis à zéro.
        if (tickCount - lastHitTick == RESET_TICKS) {
            setHealth(getMaxHealth());
            idleName();
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Written only when true; on load getBoolean reads a missing key as false.
        if (fixed) tag.putBoolean("Fixe", true);
    }

    /** Accroupi + clic-droit main vide : rend le mannequin en item, sauf s'il est fixé. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Passes unless the dummy is not fixed, the main hand is used, the player is sneaking and
        // the main hand is empty.
        if (fixed || hand != InteractionHand.MAIN_HAND || !player.isShiftKeyDown()
                || !player.getMainHandItem().isEmpty()) return InteractionResult.PASS;
        if (!level().isClientSide) {
            discard();
            ItemStack lot = new ItemStack(FoxItems.TRAINING_DUMMY.get());
            // Falls back to dropping the item when the inventory cannot take it.
            if (!player.getInventory().add(lot)) player.drop(lot, false);
        }
        // Reports success on both sides, while only the server removes the dummy and gives the
        // item.
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    // Aucune poussée : ni le knockback de combat, ni les mobs/entités qui le touchent.
    @Override
    public void knockback(double strength, double x, double z) {
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity entity) {
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.ARMOR_STAND_HIT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.ARMOR_STAND_BREAK;
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Besides the fixed flag, a load reapplies no-AI and persistence and restores full health
        // and the idle name.
        fixed = tag.getBoolean("Fixe");
        // Toujours immobile et persistant.
        setNoAi(true);
        setPersistenceRequired();
        setHealth(getMaxHealth());
        idleName();
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The idle loop runs on its own controller, so hit animations on "action" play over it.
        controllers.add(new AnimationController<>(this, "idle", 4, state -> state.setAndContinue(IDLE)));
        // This controller plays only while a triggered animation is running and stops afterwards;
        // the hits come through receiveTriggeredAnimations.
        controllers.add(new AnimationController<>(this, "action", 1,
                state -> state.getController().isPlayingTriggeredAnimation()
                        ? PlayState.CONTINUE : PlayState.STOP)
                .triggerableAnim("hit", RawAnimation.begin()
                        .then("animation.training_dummy.hit", Animation.LoopType.PLAY_ONCE))
                .triggerableAnim("hit_strong", RawAnimation.begin()
                        .then("animation.training_dummy.hit_strong", Animation.LoopType.PLAY_ONCE))
                .receiveTriggeredAnimations());
    }

    /** Envoie l'animation à tous les clients qui suivent le mannequin. */
    private void triggerAnimSynced(String name) {
        // Sends the entity id, the controller name and the animation name to every player tracking
        // this dummy.
        PacketDistributor.sendToPlayersTrackingEntity(this,
                new TriggerAnimPacket(getId(), "action", name));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}

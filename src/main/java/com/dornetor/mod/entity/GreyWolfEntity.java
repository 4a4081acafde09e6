/*
 * A wolf mob that turns hostile at night and splits each melee hit into two steps. The attack goal
 * only starts a bite: it sends an animation packet, growls, leaps forward and arms pendingBite.
 * The server tick then deals the damage a few ticks later, but only if the current target is still
 * close. The same tick limits every chase through angryTicks, which hurt resets. At night it also
 * counts down nextHowl, so an idle wolf howls and, when it is long overdue, cues nearby idle
 * wolves to answer. Names passed to trigger must match the triggerable animations registered on
 * the "action" controller.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.network.TriggerAnimPacket;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import software.bernie.geckolib.animation.RawAnimation;

/** Loup Gris - entite custom distincte du loup vanilla.
 * Attaque franche, morsure differee, elan vers la cible, hurlements la nuit. */
public class GreyWolfEntity extends GameAnimalEntity {

    /**
     * startBite sets pendingBite to 8 and tick lowers it by one each tick, hitting once it drops
     * below zero. Damage therefore lands on the ninth server tick after the bite starts (8→7 …
     * 0→-1).
     */
    private static final int BITE_TICK = 8;          // delai (ticks) entre le debut de la morsure et l'impact
    /**
     * At 20 ticks per second, 400 ticks is about 20 seconds.
     */
    private static final int GIVE_UP_TICKS = 400;    // ~20s a poursuivre avant d'abandonner (sinon ca suit a l'infini)
    /**
     * -1 means no bite is in flight. Tick only lowers it while it is 0 or more, so it stays at -1
     * until the next startBite.
     */
    private int pendingBite = -1;
    /**
     * Set back to 0 whenever there is no target, on every successful hit taken, and when the wolf
     * gives up.
     */
    private int angryTicks;                          // temps a poursuivre la cible courante
    /**
     * Lowered only at night while the wolf has no target. It can go negative while the wolf keeps
     * moving, and that overshoot decides whether the howl cues its neighbours.
     */
    private int nextHowl = 400;                      // compte a rebours (nuit) avant le prochain hurlement

    public GreyWolfEntity(EntityType<? extends Animal> t, Level l) { super(t, l); }

    public static AttributeSupplier.Builder createAttributes() {
        // The follow range of 32 matches the 32-block give-up distance checked in tick.
        return Animal.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.STEP_HEIGHT, 1.0); // escalade les blocs
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // Attaque melee "a la loup" : garde la cible comme le MeleeAttackGoal, mais la morsure part en
        // ANIMATION et ne fait degats qu'apres le delai de pendingBite (voir tick).
        goalSelector.addGoal(2, new net.minecraft.world.entity.ai.goal.MeleeAttackGoal(this, 1.45, true) {
            @Override
            protected void checkAndPerformAttack(LivingEntity target) {
                // Fires only when the cooldown has elapsed and the target is in melee range and
                // visible. Resetting the cooldown first keeps the goal from starting another bite
                // on the next ticks while this one is pending.
                if (isTimeToAttack() && mob.isWithinMeleeAttackRange(target) && mob.getSensing().hasLineOfSight(target)) {
                    resetAttackCooldown();
                    startBite(target); // l'impact reel est differe via le pendingBite
                }
            }
        });
        // Roaming : se ballade sans cible
        goalSelector.addGoal(4, new net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal(this, 0.9));
        // Regarde les joueurs proches
        goalSelector.addGoal(5, new net.minecraft.world.entity.ai.goal.LookAtPlayerGoal(this, Player.class, 10.0f));
        goalSelector.addGoal(6, new net.minecraft.world.entity.ai.goal.RandomLookAroundGoal(this));
        // When hurt, the wolf targets the attacker, and setAlertOthers rallies nearby mobs of the
        // same type against it.
        targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
        // Agressif la nuit : prend pour cible un joueur survivant a moins de 16 blocs
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                p -> level().isNight() && p.distanceToSqr(this) < 256.0 && !((Player) p).isCreative() && !p.isSpectator()));
    }

    private void trigger(String anim) {
        // Only clients tracking this wolf receive the packet. The name must be registered with
        // triggerableAnim on the "action" controller, or nothing plays.
        PacketDistributor.sendToPlayersTrackingEntity(this, new TriggerAnimPacket(getId(), "action", anim));
    }

    /** Demarre la morsure (animation + elan + grognement). Les degats partent apres le delai via {@link #pendingBite}. */
    private void startBite(LivingEntity target) {
        trigger("attack");
        playSound(SoundEvents.WOLF_GROWL, 1.0f, 0.8f + random.nextFloat() * 0.2f);
        pendingBite = BITE_TICK;
        // Leap: y is zeroed, the horizontal direction is scaled to length 0.45, and 0.25 upward is
        // added to the current motion. Example: a target 3 east and 4 north gives (0.6, 0, -0.8) ×
        // 0.45 = (0.27, 0, -0.36).
        Vec3 d = target.position().subtract(position()).multiply(1, 0, 1).normalize().scale(0.45);
        setDeltaMovement(getDeltaMovement().add(d.x, 0.25, d.z));
    }

    // Hurlement. answer=false : les loups voisins libres sont pousses a hurler bientot a leur tour.
    public void howl(boolean answer) {
        trigger("howl");
        playSound(SoundEvents.WOLF_HOWL, 2.5f, 0.75f + random.nextFloat() * 0.15f);
        // Resets the countdown to 900–2099 ticks, roughly 45 to 105 seconds.
        nextHowl = 900 + random.nextInt(1200);
        if (!answer) {
            // avance le prochain hurlement des loups sans cible dans un rayon de 48 blocs
            for (GreyWolfEntity w : level().getEntitiesOfClass(GreyWolfEntity.class,
                    getBoundingBox().inflate(48), o -> o != this && !o.isCorpse() && o.getTarget() == null)) {
                // Math.min only shortens a neighbour's countdown, to 30–79 ticks, and never
                // lengthens one that is already sooner. That neighbour usually howls with answer
                // true, so the cue does not chain onward.
                w.nextHowl = Math.min(w.nextHowl, 30 + random.nextInt(50));
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Client copies and corpses skip all of this, so pendingBite and nextHowl stop changing
        // once the wolf is a corpse.
        if (level().isClientSide || isCorpse()) return;
        // Poursuite bornee : abandonne la cible si hors portee/disparue/creative OU trop longtemps (sinon ca suit a l'infini)
        LivingEntity tgt = getTarget();
        if (tgt != null) {
            angryTicks++;
            // 32 * 32 is a squared distance of 32 blocks, equal to FOLLOW_RANGE.
            if (angryTicks > GIVE_UP_TICKS || distanceToSqr(tgt) > 32 * 32 || !tgt.isAlive()
                    || (tgt instanceof Player p && (p.isCreative() || p.isSpectator()))) {
                setTarget(null);
                // Both the target and the remembered attacker are cleared, so the wolf stands down
                // fully.
                setLastHurtByMob(null);
                angryTicks = 0;
                tgt = null;
            }
        } else {
            angryTicks = 0;
        }
        // Short-circuit order matters: pendingBite is lowered only while armed. Damage needs a
        // target within 3.2 blocks (10.24 squared) at that moment, or the bite is lost. The target
        // used is whichever one is current then.
        if (pendingBite >= 0 && --pendingBite < 0 && tgt != null
                && distanceToSqr(tgt) < 3.2 * 3.2) { // impact differe : gros rayon, la cible ne doit pas "esquiver" pendant la morsure
            doHurtTarget(tgt);
        }
        // Hurlement autonome la nuit quand il n'a pas de cible et reste quasi immobile.
        if (tgt == null && level().isNight() && --nextHowl <= 0
                && getDeltaMovement().horizontalDistanceSqr() < 0.01) {
            // Example: a wolf that stops at nextHowl -40 calls howl(true) and howls alone. One
            // that stops at -150 calls howl(false) and cues idle wolves within 48 blocks.
            howl(nextHowl > -100); // en retard de plus de 100 ticks : appelle aussi les loups voisins
        }
    }

    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource s, float a) {
        boolean r = super.hurt(s, a);
        // Only damage that actually lands resets the counter, so a wolf hit repeatedly keeps
        // chasing well past 400 ticks.
        if (r) angryTicks = 0; // rearme le compte a rebours de poursuite
        return r;
    }

    @Override protected int dressHits(boolean baby) { return baby ? 1 : 3; }
    @Override protected ItemStack[] dressLoot() {
        // Drops 1–2 hides and 1–2 bones, because nextInt(2) returns 0 or 1.
        return new ItemStack[]{ new ItemStack(FoxItems.RAW_HIDE_T1.get(), 1 + random.nextInt(2)),
                new ItemStack(Items.BONE, 1 + random.nextInt(2)) };
    }
    @Override protected net.minecraft.world.entity.EntityDimensions corpseSize() {
        return net.minecraft.world.entity.EntityDimensions.scalable(1.4f, 0.55f);
    }

    // Sons : grognement en poursuite, sons de loup vanilla sinon

    @Override protected SoundEvent getAmbientSound() {
        if (isCorpse()) return null; // cadavre : muet
        return getTarget() != null ? SoundEvents.WOLF_GROWL : SoundEvents.WOLF_AMBIENT; // en chasse -> grognement, sinon cri ambiant
    }
    @Override protected SoundEvent getHurtSound(net.minecraft.world.damagesource.DamageSource s) { return SoundEvents.WOLF_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.WOLF_DEATH; }
    /**
     * The pitch falls between 0.75 and 0.85.
     */
    @Override public float getVoicePitch() { return 0.8f + (random.nextFloat() - 0.5f) * 0.1f; }

    private static final RawAnimation IDLE   = RawAnimation.begin().thenLoop("animation.grey_wolf.idle");
    private static final RawAnimation WALK   = RawAnimation.begin().thenLoop("animation.grey_wolf.walk");
    private static final RawAnimation RUN    = RawAnimation.begin().thenLoop("animation.grey_wolf.run");
    /**
     * Play-and-hold keeps the final death frame for the corpse pose.
     */
    private static final RawAnimation DEATH  = RawAnimation.begin().thenPlayAndHold("animation.grey_wolf.death");

    @Override public void registerControllers(software.bernie.geckolib.animation.AnimatableManager.ControllerRegistrar ctrls) {
        // Uses a 4-tick blend between clips. The corpse check comes first so it overrides any
        // movement.
        ctrls.add(new software.bernie.geckolib.animation.AnimationController<>(this, "move", 4, s -> {
            // Cadavre : garde la pose de chute. Vivant : walk / run / idle.
            if (isCorpse()) return s.setAndContinue(DEATH);
            if (!s.isMoving()) return s.setAndContinue(IDLE);
            // 0.2 * 0.2 means more than 0.2 blocks per tick horizontally selects RUN.
            return s.setAndContinue(getDeltaMovement().horizontalDistanceSqr() > 0.2 * 0.2 ? RUN : WALK);
        }));
        // Returns STOP unless a triggered clip is playing, so this layer is idle between bites and
        // howls. receiveTriggeredAnimations lets server packets start clips here.
        ctrls.add(new software.bernie.geckolib.animation.AnimationController<>(this, "action", 0, s ->
                s.getController().isPlayingTriggeredAnimation()
                        ? software.bernie.geckolib.animation.PlayState.CONTINUE : software.bernie.geckolib.animation.PlayState.STOP)
                .triggerableAnim("attack", RawAnimation.begin().thenPlay("animation.grey_wolf.attack"))
                .triggerableAnim("howl", RawAnimation.begin().thenPlay("animation.grey_wolf.howl"))
                .receiveTriggeredAnimations());
    }
}

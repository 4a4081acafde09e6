/*
 * A chest-shaped monster with three synced states: 0 dormant, 1 opening and 2 awake. A dormant
 * mimic wakes when a survival player comes within 3 blocks or when it is hurt. aiStep counts the
 * opening down to the awake state, and it sends the mimic back to sleep after a long spell with no
 * living target. While awake, the melee goal queues a delayed bite through doHurtTarget and
 * aiStep, and TongueGoal hits and pulls targets at mid range. travel keeps the body anchored
 * whenever the mimic is not awake or carries an immobilising effect. On death it plays a triggered
 * animation, then may leave a loot chest of its own style.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.dungeon.DungeonEvents;
import com.dornetor.mod.network.TriggerAnimPacket;

import java.util.EnumSet;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** MIMIQUE : coffre dormant (corps immobile, mâchoire fermée), se réveille en
 *  ouvrant la mâchoire quand un joueur arrive OU quand il est frappé, mord et
 *  lance sa langue. Variants d'apparence = un par type de coffre (style). */
public class MimiqueEntity extends Monster implements GeoEntity {
    /**
     * The state is synced so that the client animation controller can choose between the dormant,
     * opening and walk/idle loops.
     */
    private static final EntityDataAccessor<Integer> STATE =
            SynchedEntityData.defineId(MimiqueEntity.class, EntityDataSerializers.INT);
    /**
     * The style is synced for the client and is also passed to the loot chest on death. An empty
     * style falls back to "default".
     */
    private static final EntityDataAccessor<String> STYLE =
            SynchedEntityData.defineId(MimiqueEntity.class, EntityDataSerializers.STRING);

    private static final RawAnimation DORMANT = RawAnimation.begin().thenLoop("animation.mimique.dormant");
    private static final RawAnimation AWAKEN = RawAnimation.begin().then("animation.mimique.awaken", Animation.LoopType.HOLD_ON_LAST_FRAME);
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.mimique.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.mimique.walk");

    /**
     * The length of the opening, in server ticks, before state 1 becomes 2.
     */
    private static final int WAKE_TICKS = 20;
    /** Décalage morsure (~0.25 s) entre le déclenchement de l'anim bite et le coup. */
    private static final int BITE_DELAY = 5;
    /** Durée (~0.9 s) de l'attaque à la langue. */
    private static final int TONGUE_TICKS = 18;
    /** Valeur du minuteur de langue à laquelle on applique dégâts + traction. */
    private static final int TONGUE_PULL_AT = 11;
    /**
     * The number of ticks tickDeath waits before leaving the chest and removing the entity.
     */
    private static final int DEATH_TICKS = 26;
    /** Ticks sans cible avant de se rendormir (~5 s), pour relâcher une poursuite. */
    private static final int SLEEP_AFTER = 100;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private int wake;
    private int noTarget;
    private int biteTicks;
    /**
     * The mimic starts with a 40-tick tongue cooldown, and TongueGoal.stop resets it to 120.
     */
    private int tongueCd = 40;
    /**
     * Non-null while a bite is pending. It blocks new bites and the tongue until aiStep resolves
     * it.
     */
    private LivingEntity biteTarget;
    /**
     * The loot table id. An empty value means no chest is left on death.
     */
    private String table = "";

    public MimiqueEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 12;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.FOLLOW_RANGE, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(STATE, 0);
        builder.define(STYLE, "default");
    }

    // ── données / état ─────────────────────────────────────────
    public void setup(String style, String lootTable, boolean awake) {
        // A null or empty style is stored as "default", so style() never returns an empty value
        // from here.
        this.entityData.set(STYLE, style == null || style.isEmpty() ? "default" : style);
        this.table = lootTable == null ? "" : lootTable;
        // An awake spawn still passes through state 1 and plays the opening, but silently.
        if (awake) wake(false);
    }

    public String style() { return this.entityData.get(STYLE); }
    public int state() { return this.entityData.get(STATE); }
    public boolean isDormant() { return state() == 0; }
    /**
     * Only state 2 counts as awake. During the opening (state 1) the mimic neither attacks,
     * targets nor moves.
     */
    private boolean awake() { return state() == 2; }

    private void wake(boolean surprise) {
        // Only a dormant mimic can wake, so repeated hits or player checks do not restart the
        // opening countdown.
        if (state() != 0) return;
        this.entityData.set(STATE, 1);
        this.wake = WAKE_TICKS;
        this.noTarget = 0;
        if (surprise) {
            // son de surprise = ouverture de coffre + grognement
            this.playSound(SoundEvents.CHEST_OPEN, 1.3f, 0.5f);
            this.playSound(SoundEvents.RAVAGER_ROAR, 0.7f, 1.7f);
        }
    }

    /** Se rendort : corps arrêté, cible oubliée, yaw aligné sur la grille 90°
     *  pour reprendre l'allure d'un coffre posé droit. */
    private void sleep() {
        this.entityData.set(STATE, 0);
        this.getNavigation().stop();
        this.setTarget(null);
        // Rounds to the nearest multiple of 90. For example, a yaw of 130 becomes 90, and a yaw of
        // -50 becomes -90.
        float snap = Math.round(this.getYRot() / 90f) * 90f;
        this.setYRot(snap);
        this.yBodyRot = snap;
        this.yHeadRot = snap;
        // The previous-tick rotations are set too, so no turn is interpolated toward the snapped
        // angle.
        this.yBodyRotO = snap;
        this.yHeadRotO = snap;
        this.playSound(SoundEvents.CHEST_CLOSE, 1.0f, 0.7f);
    }

    /** Se réveille dès qu'on lui fait des dégâts. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Only a dormant mimic on the server reacts. Damage tagged as bypassing invulnerability
        // does not wake it, although it is still applied below.
        if (!this.level().isClientSide && isDormant() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY))
            wake(true);
        return super.hurt(source, amount);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // The tongue outranks melee, and its MOVE and LOOK flags suspend the melee goal while it
        // runs.
        this.goalSelector.addGoal(1, new TongueGoal());
        // Both melee checks are gated on state 2, so a dormant or opening mimic never chases.
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.2, true) {
            @Override public boolean canUse() { return awake() && super.canUse(); }
            @Override public boolean canContinueToUse() { return awake() && super.canContinueToUse(); }
        });
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8f) {
            @Override public boolean canUse() { return awake() && super.canUse(); }
        });
        // This goal can set a target even while the mimic is dormant. aiStep keeps that target
        // only if a mob actually hurt it.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                p -> awake()));
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // The state logic runs only on the server, and it stops once the mimic is dying.
        if (this.level().isClientSide || this.isDeadOrDying()) return;
        // The state is read once per tick, before the transition below. On the tick the opening
        // finishes, neither the dormant branch nor the awake branch runs.
        int st = state();
        // wake() sets the counter to 20, so the state becomes 2 on the twentieth aiStep after
        // waking.
        if (st == 1 && --this.wake <= 0) {
            // fin de l'ouverture : on passe directement en poursuite
            this.entityData.set(STATE, 2);
        }
        if (st == 0) {
            // Dormante : ne garde une cible que si on l'a frappée ; réveil sur
            // proximité d'un joueur à moins de 3 blocs.
            if (this.getTarget() != null && this.getLastHurtByMob() == null) this.setTarget(null);
            // Only the single nearest player within 3 blocks is checked, and creative or spectator
            // players do not wake the mimic.
            Player p = this.level().getNearestPlayer(this, 3.0);
            if (p != null && !p.isCreative() && !p.isSpectator()) {
                wake(true);
                this.setTarget(p);
            }
        } else if (st == 2) {
            LivingEntity t = this.getTarget();
            if (t == null || !t.isAlive()) {
                // plus de cible → on compte vers le rendormissement
                if (++this.noTarget > SLEEP_AFTER) sleep();
            } else {
                this.noTarget = 0;
            }
        }

        if (this.tongueCd > 0) this.tongueCd--;
        // biteTicks starts at 5, so the hit lands on the fifth aiStep after doHurtTarget queued
        // it.
        if (this.biteTarget != null && --this.biteTicks <= 0) {
            // morsure différée : le coup tombe BITE_DELAY ticks après le déclenchement
            LivingEntity t = this.biteTarget;
            // Cleared before the hit, so a new bite can be queued as soon as this one resolves.
            this.biteTarget = null;
            // The squared distance 6.25 equals 2.5 blocks. The target can dodge by leaving that
            // range, or by dying, during the delay.
            if (t.isAlive() && this.distanceToSqr(t) < 6.25D) { // ≤ 2.5 blocs au moment du clac
                // Calls the parent's attack directly, which skips this class's queuing and applies
                // the actual damage.
                super.doHurtTarget(t);
                this.playSound(SoundEvents.EVOKER_FANGS_ATTACK, 0.9f, 1.3f);
            }
            // The jaw sound plays whether or not the bite connected.
            this.playSound(SoundEvents.CHEST_CLOSE, 0.9f, 0.6f); // la mâchoire claque
        }
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // Seulement éveillée, et une seule morsure en attente à la fois.
        if (!awake() || biteTarget != null) return false;
        if (target instanceof LivingEntity living) {
            biteTarget = living;            // décalage du clac (cf. BITE_DELAY + aiStep)
            biteTicks = BITE_DELAY;
            triggerAnimSynced("bite");
            // Returns true at once so the melee goal counts the swing, even though the damage
            // lands later in aiStep.
            return true;
        }
        return super.doHurtTarget(target);  // entités non vivantes : attaque directe
    }

    /**
     * A ranged tongue lash that stops the mimic, turns it toward the target, then damages the
     * target and pulls it in. It runs for TONGUE_TICKS and is followed by a cooldown.
     */
    private class TongueGoal extends Goal {
        private int t;
        TongueGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        @Override
        public boolean canUse() {
            LivingEntity tg = getTarget();
            // seulement éveillée, au sol, sans morsure en attente et non empêtrée
            if (!awake() || tg == null || tongueCd > 0 || biteTarget != null
                    || !onGround() || pinned()) return false;
            double d = distanceToSqr(tg);
            // The squared bounds give 3.5 to 8 blocks, a band that starts beyond the 2.5-block
            // bite range.
            return d > 12.25D && d < 64.0D && hasLineOfSight(tg); // 3.5–8 blocs
        }

        /**
         * The goal ends only when the timer runs out or the mimic dies, not when the target is
         * lost.
         */
        @Override public boolean canContinueToUse() { return t > 0 && !isDeadOrDying(); }

        @Override public boolean requiresUpdateEveryTick() { return true; }

        @Override
        public void start() {
            // la mimique s'arrête : seule la cible est tirée
            t = TONGUE_TICKS;
            getNavigation().stop();
            face();
            triggerAnimSynced("tongue");
            playSound(SoundEvents.CHEST_OPEN, 0.8f, 0.6f);
        }

        private void face() {
            LivingEntity tg = getTarget();
            if (tg == null) return;
            // atan2 gives the angle from +X. Subtracting 90 turns it into entity yaw. For example,
            // a target due +Z gives atan2 = 90°, so the yaw is 0.
            float yaw = (float) (Math.toDegrees(Math.atan2(tg.getZ() - getZ(), tg.getX() - getX())) - 90.0);
            setYRot(yaw);
            yBodyRot = yaw;
            yHeadRot = yaw;
            getLookControl().setLookAt(tg, 30f, 30f);
        }

        @Override
        public void tick() {
            LivingEntity tg = getTarget();
            // pivote le corps vers la cible jusqu'au décochage
            if (t > TONGUE_PULL_AT) face();
            // au décochage : dégâts + traction si la cible est encore visible et à portée
            if (t == TONGUE_PULL_AT && tg != null && tg.isAlive()
                    && hasLineOfSight(tg) && distanceToSqr(tg) < 81.0D) {
                playSound(SoundEvents.FROG_TONGUE, 1.2f, 0.6f);
                // With the base attack damage of 6, this hit deals 2.4.
                tg.hurt(damageSources().mobAttack(MimiqueEntity.this),
                        (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.4f);
                // traction horizontale vers la mimique, plafonnée, avec un petit élan vertical
                Vec3 d = position().subtract(tg.position());
                // The horizontal distance is floored at 0.5, which avoids dividing by zero when
                // the target stands on the mimic.
                double len = Math.max(0.5, d.horizontalDistance());
                // The speed is 0.4 + 0.16 × distance, capped at 1.6. At 5 blocks this gives 1.2,
                // and from 7.5 blocks on it gives 1.6. A fixed upward push of 0.35 is added.
                Vec3 pull = new Vec3(d.x / len, 0, d.z / len)
                        .scale(Math.min(1.6, 0.4 + len * 0.16)).add(0, 0.35, 0);
                tg.setDeltaMovement(pull);
                // Marks the changed velocity so the server sends it to the client. Players apply
                // their own motion, so the pull needs this to reach them.
                tg.hurtMarked = true;
            }
            this.t--;
        }

        /**
         * Sets a 120-tick cooldown after every lash, including one where the pull never fired.
         */
        @Override public void stop() { tongueCd = 120; }
    }

    /** Empêtrée = un effet immobilisant actif (piège, étourdissement, gel…),
     *  reconnu au chemin de son identifiant. */
    public boolean pinned() {
        // Effects are matched only by substrings of their registry path, whatever the namespace.
        // Any effect whose path contains one of these words anchors the mimic and blocks the
        // tongue.
        for (MobEffectInstance inst : getActiveEffects()) {
            var key = BuiltInRegistries.MOB_EFFECT.getKey(inst.getEffect().value());
            if (key == null) continue;
            String p = key.getPath();
            if (p.contains("net_trap") || p.contains("stun") || p.contains("root")
                    || p.contains("entangle") || p.contains("frozen") || p.contains("freeze")
                    || p.contains("immobil") || p.contains("snare")) return true;
        }
        return false;
    }

    @Override
    public void travel(Vec3 move) {
        // Anchoring is decided on the server only, and the client moves the mimic normally.
        if (!this.level().isClientSide()) {
            // Pas en poursuite OU empêtrée → corps ancré. y plafonné à 0 : tombe,
            // mais ne sautille pas.
            if (!awake() || pinned()) {
                this.getNavigation().stop();
                // Horizontal motion is zeroed, and vertical speed is kept only when it is
                // negative, so the mimic still falls but cannot jump or be lifted.
                this.setDeltaMovement(0, Math.min(0, this.getDeltaMovement().y), 0);
                // Still runs the physics with no input, so gravity and collisions continue to
                // apply.
                super.travel(Vec3.ZERO);
                return;
            }
        }
        super.travel(move);
    }

    /**
     * A dormant or opening mimic cannot be shoved out of place.
     */
    @Override public boolean isPushable() { return awake() && super.isPushable(); }
    /**
     * The mimic never despawns for distance, so placed mimics persist.
     */
    @Override public boolean removeWhenFarAway(double d) { return false; }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // The death animation is sent from the server to tracking clients, because the action
        // controller only plays triggered animations.
        if (!this.level().isClientSide) triggerAnimSynced("death");
    }

    /** Mort custom : après l'anim de mort, laisse un coffre de butin puis disparaît. */
    @Override
    protected void tickDeath() {
        // This replaces the inherited death tick and only counts up, so the entity stays in place
        // for DEATH_TICKS while the animation holds its last frame.
        this.deathTime++;
        if (deathTime >= DEATH_TICKS && !this.level().isClientSide && !this.isRemoved()) {
            // Without a loot table, the mimic disappears and leaves no chest.
            if (!this.table.isEmpty() && this.level() instanceof ServerLevel sl) {
                // coffre du même style, rempli depuis la table de butin de la mimique
                DungeonEvents.mimicChest(sl, this.blockPosition(), this.getDirection(), this.table, this.style());
            }
            // The event is broadcast before removal, while clients still track the entity.
            this.level().broadcastEntityEvent(this, (byte) 60);
            this.remove(RemovalReason.KILLED);
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("MimiqueTable", this.table);
        tag.putString("MimiqueStyle", style());
        // The opening counter is not saved, so a mimic saved mid-opening reloads as fully awake
        // rather than stuck in state 1.
        tag.putInt("MimiqueState", state() == 1 ? 2 : state()); // jamais figée en pleine ouverture
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing key reads as empty, which means no chest on death.
        this.table = tag.getString("MimiqueTable");
        // Without a saved style, the synced value keeps its default of "default".
        if (tag.contains("MimiqueStyle")) this.entityData.set(STYLE, tag.getString("MimiqueStyle"));
        // A missing state reads as 0, so older saves load dormant.
        this.entityData.set(STATE, tag.getInt("MimiqueState"));
    }

    // ── sons ───────────────────────────────────────────────────
    @Override protected SoundEvent getAmbientSound() {
        // The mimic stays silent while dormant, so it passes for a chest.
        return awake() ? SoundEvents.RAVAGER_AMBIENT : null;
    }
    @Override protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR; // grincement de bois
    }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.RAVAGER_DEATH; }
    // voix aiguë
    @Override public float getVoicePitch() { return 1.6f + this.random.nextFloat() * 0.2f; }
    @Override protected float getSoundVolume() { return 0.6f; }

    // ── animations (états bouclés par contrôleur, actions ponctuelles triggées) ──
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The looping controller has a 5-tick blend. Its state mapping is 0 dormant, 1 opening
        // held on its last frame, and 2 walking or idle depending on movement.
        controllers.add(new AnimationController<>(this, "movement", 5, state -> {
            if (isDeadOrDying()) return PlayState.STOP;
            int st = state();
            if (st == 0) return state.setAndContinue(DORMANT);
            if (st == 1) return state.setAndContinue(AWAKEN);
            return state.setAndContinue(state.isMoving() ? WALK : IDLE);
        }));
        // This controller plays only triggered animations and stops otherwise. The trigger names
        // here must match the strings passed to triggerAnimSynced.
        controllers.add(new AnimationController<>(this, "action", 2, state ->
                (state.getController().isPlayingTriggeredAnimation() ? PlayState.CONTINUE : PlayState.STOP))
                .triggerableAnim("bite", RawAnimation.begin().then("animation.mimique.bite", Animation.LoopType.PLAY_ONCE))
                .triggerableAnim("tongue", RawAnimation.begin().then("animation.mimique.tongue", Animation.LoopType.PLAY_ONCE))
                .triggerableAnim("death", RawAnimation.begin().then("animation.mimique.death", Animation.LoopType.HOLD_ON_LAST_FRAME))
                .receiveTriggeredAnimations());
    }

    private void triggerAnimSynced(String anim) {
        // Sends a TriggerAnimPacket with the entity id, the "action" controller name and the
        // animation name to every player tracking this mimic. Callers run on the server.
        PacketDistributor.sendToPlayersTrackingEntity(this, new TriggerAnimPacket(this.getId(), "action", anim));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}

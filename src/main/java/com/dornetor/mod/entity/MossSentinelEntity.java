/*
 * Defines a hostile golem animated with GeckoLib, whose variant picks its health, damage, armor,
 * speed, scale, name, particles and sounds. The variant is kept as a synced integer. Melee hits
 * are deferred: doHurtTarget only records the target, and the server-side aiStep deals the damage
 * ten ticks later if the target is still within reach. A second server-side state machine in
 * tickThrow fires three stones at targets at mid range. A synced counter tracks the stones in
 * flight, and stoneReturned, called by each stone, counts them back down before another volley may
 * start. Animations are triggered on the server and sent by packet to the clients that track the
 * entity.
 */
package com.dornetor.mod.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * <b>Golem de mousse</b> — monstre hostile à variantes : il frappe en mêlée avec un léger délai
 * et lance ses rochers à distance moyenne.
 */
public class MossSentinelEntity extends Monster implements GeoEntity {

    /** Mousse = forme de base ; les autres variantes changent statistiques, échelle, particules et sons. */
    public enum Variant {
        /**
         * Columns are id, label, max health, attack damage, armor, movement speed, scale and a
         * block id string for the stones; the MOSS row repeats the defaults from createAttributes.
         */
        MOSS("moss", "Golem de mousse", 40, 7, 4, 0.24, 1.0F, "minecraft:mossy_cobblestone"),
        GRANITE("granite", "Golem de granit", 55, 8, 6, 0.21, 1.15F, "minecraft:granite"),
        BASALT("basalt", "Golem de basalte", 45, 8, 5, 0.23, 1.0F, "minecraft:magma_block"),
        ICE("ice", "Golem de glace", 38, 6, 3, 0.27, 1.0F, "minecraft:packed_ice"),
        AMETHYST("amethyst", "Golem d'améthyste", 35, 7, 3, 0.25, 0.95F, "minecraft:amethyst_block");

        public final String id, label;
        public final String stoneBlock;
        public final double hp, damage, armor, speed;
        public final float scale;

        Variant(String id, String label, double hp, double damage, double armor, double speed, float scale,
                String stoneBlock) {
            this.id = id;
            this.label = label;
            this.hp = hp;
            this.damage = damage;
            this.armor = armor;
            this.speed = speed;
            this.scale = scale;
            this.stoneBlock = stoneBlock;
        }

        /**
         * floorMod maps any integer onto a variant, so an out-of-range saved index never throws: 7
         * gives BASALT (7 mod 5 = 2) and -1 gives AMETHYST.
         */
        public static Variant byIndex(int i) {
            return values()[Math.floorMod(i, values().length)];
        }
    }

    /**
     * Both values are synced to clients: the variant is read there for particles and the name, and
     * the stone counter also gates new volleys on the server.
     */
    private static final EntityDataAccessor<Integer> DATA_VARIANT = SynchedEntityData.defineId(
            MossSentinelEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_STONES_OUT = SynchedEntityData.defineId(
            MossSentinelEntity.class, EntityDataSerializers.INT);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.moss_sentinel.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.moss_sentinel.walk");

    /**
     * Ticks between an accepted melee swing and its damage, and ticks the body stays after death
     * so the held death animation can play.
     */
    private static final int HIT_DELAY = 10;
    private static final int DEATH_TICKS = 30;

    // --- lancer de pierres : 3 rochers (bloc de sa variante) ---
    public static final int STONES = 3;
    /**
     * Ticks from the start of a volley to the first stone, then ticks between stones; THROW_MIN
     * and THROW_MAX bound the target distance in blocks.
     */
    private static final int THROW_DELAY = 8;
    private static final int THROW_GAP = 4;
    private static final double THROW_MIN = 5.0, THROW_MAX = 18.0;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * A non-null value means a hit is pending, and further swings are refused until aiStep clears
     * it.
     */
    private LivingEntity pendingTarget;
    private int pendingTicks;

    private int throwTicks = -1;            // >=0 : un lancer est en cours d'amplitude
    private int toThrow;                    // rochers qui restent à lancer dans l'amplitude
    private LivingEntity throwTarget;
    /**
     * The first volley waits 40 ticks after construction; later this is set to 60 only when every
     * stone has come back.
     */
    private int throwCooldown = 40;

    public MossSentinelEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 12;
    }

    /**
     * The base values equal the MOSS row; applyVariantStats later overwrites health, damage,
     * armor, speed and scale, while follow range and knockback resistance stay the same for every
     * variant.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.ATTACK_DAMAGE, 7.0)
                .add(Attributes.MOVEMENT_SPEED, 0.24)
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6)
                .add(Attributes.ARMOR, 4.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        // Index 0 is MOSS, so a golem whose variant is never set behaves as the moss golem.
        b.define(DATA_VARIANT, 0);
        b.define(DATA_STONES_OUT, 0);
    }

    public Variant getVariant() {
        return Variant.byIndex(this.entityData.get(DATA_VARIANT));
    }

    /** Rochers actuellement en vol (rendu du squelette côté client). */
    public int stonesOut() {
        return this.entityData.get(DATA_STONES_OUT);
    }

    /**
     * Stats are applied before health is refilled, because setHealth clamps to the current max
     * health and would otherwise use the old variant's value.
     */
    public void setVariant(Variant v) {
        this.entityData.set(DATA_VARIANT, v.ordinal());
        applyVariantStats();
        this.setHealth(this.getMaxHealth());
    }

    /**
     * Only base values are written, so attribute modifiers from effects or equipment still apply
     * on top.
     */
    private void applyVariantStats() {
        Variant v = getVariant();
        this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(v.hp);
        this.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(v.damage);
        this.getAttribute(Attributes.ARMOR).setBaseValue(v.armor);
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(v.speed);
        this.getAttribute(Attributes.SCALE).setBaseValue(v.scale);
    }

    @Override
    public net.minecraft.network.chat.Component getTypeName() {
        return net.minecraft.network.chat.Component.literal(getVariant().label);
    }

    @Override
    public boolean fireImmune() {
        // BASALT golems ignore fire damage; other variants keep the parent rule.
        return getVariant() == Variant.BASALT || super.fireImmune();
    }

    @Override
    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance diff, MobSpawnType reason,
                                        @Nullable SpawnGroupData data) {
        // Stats are applied again after the parent setup, so a variant chosen before spawning gets
        // its own max health, and health is then filled to that max.
        SpawnGroupData r = super.finalizeSpawn(level, diff, reason, data);
        applyVariantStats();
        this.setHealth(this.getMaxHealth());
        return r;
    }

    @Override
    protected void registerGoals() {
        // A lower priority number wins: floating beats melee, and melee beats wandering and
        // looking; the ranged throw is not a goal and runs beside these from aiStep.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Mêlée au contact ; le lancer à distance est géré dans tickThrow.
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.1D, false));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // Agro : seulement les joueurs.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // ------------------------------------------------------------------ combat

    @Override
    public boolean doHurtTarget(Entity target) {
        // While a hit is pending, further swings do nothing and report false, so hits cannot
        // stack.
        if (pendingTarget != null) return false;
        // A living target is only scheduled here, with the animation and sound starting at once;
        // aiStep deals the damage HIT_DELAY ticks later. Other entities take the parent's
        // immediate hit.
        if (target instanceof LivingEntity le) {
            pendingTarget = le;
            pendingTicks = HIT_DELAY;
            triggerAnimSynced("attack");
            this.playSound(SoundEvents.STONE_BREAK, 0.8F, 0.6F);
            return true;
        }
        return super.doHurtTarget(target);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // On the client this only spawns ambient particles, on about 8% of ticks, within 0.7
        // blocks of the centre on each horizontal axis and 0.6 to 1.8 blocks up; the combat logic
        // below runs on the server only.
        if (this.level().isClientSide) {
            if (this.random.nextFloat() < 0.08F) {
                net.minecraft.core.particles.SimpleParticleType p = switch (getVariant()) {
                    case MOSS -> net.minecraft.core.particles.ParticleTypes.SPORE_BLOSSOM_AIR;
                    case ICE -> net.minecraft.core.particles.ParticleTypes.SNOWFLAKE;
                    case AMETHYST -> net.minecraft.core.particles.ParticleTypes.END_ROD;
                    case BASALT -> net.minecraft.core.particles.ParticleTypes.SMALL_FLAME;
                    case GRANITE -> net.minecraft.core.particles.ParticleTypes.ASH;
                };
                this.level().addParticle(p, this.getX() + (this.random.nextDouble() - 0.5) * 1.4,
                        this.getY() + 0.6 + this.random.nextDouble() * 1.2,
                        this.getZ() + (this.random.nextDouble() - 0.5) * 1.4, 0, 0, 0);
            }
            return;
        }
        // The pending target is cleared before the checks, so a hit whose target died or moved
        // away is dropped, not retried.
        if (pendingTarget != null && --pendingTicks <= 0) {
            LivingEntity t = pendingTarget; pendingTarget = null;
            // The reach test compares squared distance: 12.96 is 3.6 squared, so at scale 1 the
            // target must be closer than 3.6 blocks. The parent call then deals the damage.
            if (t.isAlive() && this.distanceToSqr(t) < 12.96 * getScale() * getScale()) {
                super.doHurtTarget(t);
                this.playSound(SoundEvents.ANVIL_LAND, 0.35F, 1.6F);
            }
        }
        // The throw machine advances every server tick, after any pending melee hit.
        tickThrow();
    }

    /**
     * Amplitude de lancer : à distance moyenne (5–18 blocs), en ligne de vue, il lance ses rochers
     * l'un après l'autre, puis il attend que tous reviennent (stonesOut == 0) avant de relancer.
     * N'agit pas si le mob est sans IA.
     */
    private void tickThrow() {
        if (isNoAi()) return;
        // A throwTicks value of -1 means idle; while a volley runs, this branch counts down and
        // returns, so no new volley can begin. With STONES at 3, the stones leave 8, 12 and 16
        // ticks after the start, with indices 0, 1 and 2.
        if (throwTicks >= 0) {
            if (--throwTicks <= 0) {
                // A dead or missing target ends the volley early, and the remaining stones are
                // never thrown.
                if (throwTarget != null && throwTarget.isAlive() && toThrow > 0) {
                    launchStone(throwTarget, STONES - toThrow);
                    toThrow--;
                    throwTicks = toThrow > 0 ? THROW_GAP : -1;
                } else {
                    throwTicks = -1; toThrow = 0;
                }
            }
            return;
        }
        // The cooldown only counts down between volleys, whether or not there is a target.
        if (throwCooldown > 0) { throwCooldown--; return; }
        LivingEntity t = getTarget();
        // Any stone still in flight blocks a new volley, so a volley starts only after
        // stoneReturned has brought the count back to zero.
        if (t == null || !t.isAlive() || stonesOut() > 0) return;
        double d = this.distanceTo(t);
        if (d < THROW_MIN || d > THROW_MAX || !this.hasLineOfSight(t)) return;

        // Only the target and the countdown are set here; the first stone leaves THROW_DELAY ticks
        // later, while the throw animation plays.
        throwTarget = t;
        toThrow = STONES;
        throwTicks = THROW_DELAY;
        triggerAnimSynced("throw");
        this.playSound(SoundEvents.EVOKER_PREPARE_ATTACK, 0.7F, 0.6F);
    }

    /**
     * The stone starts 0.9 blocks from the body and 1.35 blocks up, both times the scale, and is
     * aimed at 60% of the target's height. The angle offset (index - 1) * 50 puts stone 0 at -50°,
     * stone 1 at 0° and stone 2 at +50° around yaw + 90°.
     */
    private void launchStone(LivingEntity target, int index) {
        GolemStoneEntity stone = GolemStoneEntity.create((ServerLevel) level(), this, getVariant(), index);
        // If no stone was created, the counter is left as it was, although tickThrow still counts
        // that stone as thrown.
        if (stone == null) return;
        // Point de départ autour du corps, décalé par rocher pour ne pas se superposer.
        double a = Math.toRadians(this.getYRot() + 90.0F + (index - 1) * 50);
        Vec3 from = this.position().add(Math.cos(a) * 0.9 * getScale(), 1.35 * getScale(),
                Math.sin(a) * 0.9 * getScale());
        Vec3 to = target.position().add(0, target.getBbHeight() * 0.6, 0);
        stone.launch(from, to.subtract(from).normalize());
        level().addFreshEntity(stone);
        // The cap at STONES keeps the synced count between 0 and 3.
        entityData.set(DATA_STONES_OUT, Math.min(STONES, stonesOut() + 1));
        // The pitch rises by 0.1 per stone: 1.6, 1.7, then 1.8.
        this.playSound(SoundEvents.WITHER_SHOOT, 0.35F, 1.6F + index * 0.1F);
    }

    /** Appelé par un rocher qui revient : le compteur ne descend jamais sous 0, et on ne relance
     *  qu'au retour complet (plus de rocher en vol). */
    public void stoneReturned() {
        int n = Math.max(0, stonesOut() - 1);
        entityData.set(DATA_STONES_OUT, n);
        if (n == 0) throwCooldown = 60; // tous revenus : petit répit avant l'amplitude suivante
    }

    // ------------------------------------------------------------------ variante / save

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Only the variant is saved; the pending hit, throw state and cooldown restart from their
        // field defaults after loading.
        super.addAdditionalSaveData(tag);
        tag.putInt("Variant", this.entityData.get(DATA_VARIANT));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.entityData.set(DATA_VARIANT, tag.getInt("Variant"));
        this.entityData.set(DATA_STONES_OUT, 0); // les rochers ne traversent pas un rechargement
        // Stats follow the loaded variant; health is refilled only when the tag holds no saved
        // health, so a reloaded golem keeps its damage.
        applyVariantStats();
        if (!tag.contains("Health")) this.setHealth(this.getMaxHealth());
    }

    // ------------------------------------------------------------------ mort

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // The death animation is triggered on the server only, since triggerAnimSynced sends a
        // packet to the tracking players.
        if (!this.level().isClientSide) triggerAnimSynced("death");
    }

    @Override
    protected void tickDeath() {
        // This replaces the parent death countdown: the body stays DEATH_TICKS (30) ticks, then
        // the server broadcasts entity event 60 and removes it; the isRemoved check stops a second
        // removal.
        this.deathTime++;
        if (this.deathTime >= DEATH_TICKS && !this.level().isClientSide && !this.isRemoved()) {
            this.level().broadcastEntityEvent(this, (byte) 60);
            this.remove(RemovalReason.KILLED);
        }
    }

    // ------------------------------------------------------------------ sons

    @Nullable
    @Override
    protected SoundEvent getAmbientSound() {
        // GRANITE has no case of its own and takes the default, the same sound as MOSS.
        return switch (getVariant()) {
            case MOSS -> SoundEvents.AMETHYST_BLOCK_CHIME;
            case BASALT -> SoundEvents.BASALT_HIT;
            case ICE -> SoundEvents.GLASS_HIT;
            case AMETHYST -> SoundEvents.AMETHYST_CLUSTER_HIT;
            default -> SoundEvents.AMETHYST_BLOCK_CHIME;
        };
    }

    @Nullable
    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return getVariant() == Variant.ICE ? SoundEvents.GLASS_HIT : SoundEvents.STONE_HIT;
    }

    @Nullable
    @Override
    protected SoundEvent getDeathSound() {
        return getVariant() == Variant.ICE ? SoundEvents.GLASS_BREAK : SoundEvents.STONE_BREAK;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 160;
    }

    // ------------------------------------------------------------------ animations GeckoLib

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The movement controller blends over 6 ticks between the walk and idle loops, and stops
        // once the golem is dying so it does not override the death pose.
        controllers.add(new AnimationController<>(this, "movement", 6, state -> {
            if (isDeadOrDying()) return PlayState.STOP;
            return state.setAndContinue(state.isMoving() ? WALK : IDLE);
        }));
        // The action controller plays nothing on its own: it only continues while a triggered
        // animation (attack, throw or death) runs, and it accepts triggers sent from the server.
        controllers.add(new AnimationController<>(this, "action", 3, state ->
                state.getController().isPlayingTriggeredAnimation() ? PlayState.CONTINUE : PlayState.STOP)
                .triggerableAnim("attack", RawAnimation.begin().then(
                        "animation.moss_sentinel.attack", Animation.LoopType.PLAY_ONCE))
                .triggerableAnim("throw", RawAnimation.begin().then(
                        "animation.moss_sentinel.throw", Animation.LoopType.PLAY_ONCE))
                .triggerableAnim("death", RawAnimation.begin().then(
                        "animation.moss_sentinel.death", Animation.LoopType.HOLD_ON_LAST_FRAME))
                .receiveTriggeredAnimations());
    }

    /**
     * Sends the entity id, the controller name "action" and the animation name to every player
     * tracking this golem.
     */
    private void triggerAnimSynced(String anim) {
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayersTrackingEntity(this,
                new com.dornetor.mod.network.TriggerAnimPacket(getId(), "action", anim));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}

/*
 * Makes a boar that never picks a target on its own and fights only an attacker. When it dies, it
 * stays in the world as a corpse that players dress by interacting with it. Each melee attack is
 * split in two: the melee goal calls startHeadbutt, which sends the client animation trigger and
 * arms pendingHit, and tick() counts that down before dealing the damage and knockback. On death,
 * die() sets the synced DATA_DEAD and DATA_DRESS_LEFT values, removes every AI goal and makes the
 * mob invulnerable. From then on, mobInteract counts down the dressing hits to the loot drop,
 * while tickCorpse removes an undressed carcass after 6000 ticks. The synced variant sets health,
 * damage, name, voice pitch and meat yield.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.FoxItems;
import com.dornetor.mod.network.TriggerAnimPacket;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowParentGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Sanglier / laie / marcassin. Ne cherche jamais le joueur de lui-même : seul un agresseur
 * le rend agressif (les marcassins fuient au lieu de charger).
 *
 * IA : Float / Panic (marcassin) / Melee (chaque coup = coup de boutoir, animé côté client via
 * TriggerAnimPacket, impact différé côté serveur) / FollowParent / RandomStroll / LookAt /
 * LookAround / HurtByTarget.
 *
 * À la mort, l'entité reste en place comme cadavre (état synchronisé au client) qu'on dépèce à
 * coups d'interaction ; la carcasse disparaît d'elle-même au bout d'environ 5 minutes.
 */
public class BoarEntity extends Animal implements GeoEntity, DressableCorpse {

	// Valeurs de variante
	public static final int MALE = 0, FEMALE = 1;

	// Nb de coups pour dépecer le cadavre d'un adulte (2 pour un marcassin).
	public static final int MAX_DRESS_HITS = 4;

	/** Ticks entre le déclenchement du boutoir et l'impact sur la cible (coup + projection). */
	private static final int ATTACK_HIT_TICK = 6;
	/** Durée de poursuite sans nouvelle blessure avant que le sanglier abandonne sa cible. */
	private static final int GIVE_UP_TICKS = 300;

	// --- Variante ---
	private static final EntityDataAccessor<Integer> DATA_VARIANT = SynchedEntityData.defineId(BoarEntity.class, EntityDataSerializers.INT);
	// --- Cadavre + nb coups pour le dépecer (cf. DressableCorpse) ---
	private static final EntityDataAccessor<Boolean> DATA_DEAD = SynchedEntityData.defineId(BoarEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Holds the dressing interactions still needed. die() resets it to 2 for a baby or 4 for an
	 * adult, and mobInteract lowers it to zero.
	 */
	private static final EntityDataAccessor<Integer> DATA_DRESS_LEFT = SynchedEntityData.defineId(BoarEntity.class, EntityDataSerializers.INT);
	/** Le sanglier charge (poursuit une cible). Synchro au client. */
	private static final EntityDataAccessor<Boolean> DATA_CHARGING = SynchedEntityData.defineId(BoarEntity.class, EntityDataSerializers.BOOLEAN);

	/**
	 * Per-instance GeckoLib animation state, handed back by getAnimatableInstanceCache.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	/** Ticks restants avant d'infliger le coup du boutoir (-1 = aucun). Purement serveur. */
	private int pendingHit = -1;
	/**
	 * Counts the server ticks spent holding the current target. It resets to zero when the boar is
	 * hurt, when it gives up, or on any tick with no target, and it is not saved.
	 */
	private int angryTicks;

	public BoarEntity(EntityType<? extends Animal> type, Level level) {
		super(type, level);
	}

	/** Valeurs de base ; PV et dégâts sont ensuite ajustés selon la variante (applyVariantStats). */
	public static AttributeSupplier.Builder createAttributes() {
		// Health 24 and damage 5 only last until setVariant runs: applyVariantStats then
		// overwrites them with 28/20 health and 6/4 damage. Speed, knockback, knockback resistance
		// and follow range keep these values.
		return Animal.createMobAttributes()
				.add(Attributes.MAX_HEALTH, 24.0)
				.add(Attributes.MOVEMENT_SPEED, 0.24)
				.add(Attributes.ATTACK_DAMAGE, 5.0)
				.add(Attributes.ATTACK_KNOCKBACK, 1.2)
				.add(Attributes.KNOCKBACK_RESISTANCE, 0.4)
				.add(Attributes.FOLLOW_RANGE, 24.0);
	}

	/**
	 * A lower priority number wins among goals that share control flags. Panic (1) therefore comes
	 * before melee (2), and both come before wandering and looking.
	 */
	@Override
	protected void registerGoals() {
		goalSelector.addGoal(0, new FloatGoal(this));
		// Panic runs only for babies, so a hurt piglet flees while an adult falls through to the
		// melee goal.
		goalSelector.addGoal(1, new PanicGoal(this, 1.6) {
			@Override public boolean canUse() { return isBaby() && super.canUse(); }
		});
		// Melee is limited to adults. The true flag keeps the boar chasing even when it loses
		// sight of the target.
		goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.7, true) {
			@Override public boolean canUse() { return !isBaby() && super.canUse(); }
			// Replaces the vanilla instant hit. A swing starts only when the cooldown has elapsed,
			// the target is in melee reach and in line of sight.
			@Override protected void checkAndPerformAttack(LivingEntity target) {
				if (isTimeToAttack() && mob.isWithinMeleeAttackRange(target)
						&& mob.getSensing().hasLineOfSight(target)) {
					// Resetting the cooldown first makes the next headbutt wait a full cooldown,
					// even though the damage itself lands a few ticks later.
					resetAttackCooldown();
					// Pas de doHurtTarget ici : l'impact est différé de quelques ticks pour tomber sur le pic
					// du coup de boutoir (cf. startHeadbutt / tick()).
					startHeadbutt();
				}
			}
		});
		// Lets babies trail an adult at 1.15 speed.
		goalSelector.addGoal(3, new FollowParentGoal(this, 1.15));
		goalSelector.addGoal(4, new WaterAvoidingRandomStrollGoal(this, 1.0));
		// Simple curiosité : regarde le joueur sans le poursuivre.
		goalSelector.addGoal(5, new LookAtPlayerGoal(this, Player.class, 6f));
		goalSelector.addGoal(6, new RandomLookAroundGoal(this));

		// Targets whatever hurt the boar, and setAlertOthers also turns nearby boars on the same
		// attacker.
		targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
		// PAS de NearestAttackableTargetGoal : seul un agresseur le rend agressif.
	}

	// =================== SYNCED DATA / ACCESSEURS ===================

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder b) {
		// Starting synced state: male, alive, a full adult dressing count, not charging.
		super.defineSynchedData(b);
		b.define(DATA_VARIANT, MALE);
		b.define(DATA_DEAD, false);
		b.define(DATA_DRESS_LEFT, MAX_DRESS_HITS);
		b.define(DATA_CHARGING, false);
	}

	public int getVariant() { return this.entityData.get(DATA_VARIANT); }
	/**
	 * Babies never count as male, so pitch, name and meat fall to their baby values whatever the
	 * stored variant.
	 */
	public boolean isMale() { return getVariant() == MALE && !isBaby(); }
	public boolean isCorpse() { return this.entityData.get(DATA_DEAD); }

	public int getDressHitsLeft() { return this.entityData.get(DATA_DRESS_LEFT); }
	/**
	 * Used only as the load fallback when a corpse tag has no DressLeft value.
	 */
	public int getDressHitsMax() { return isBaby() ? 2 : MAX_DRESS_HITS; }

	/** Sanglier adulte en train de poursuivre une cible (synchro au client). */
	public boolean isCharging() { return this.entityData.get(DATA_CHARGING); }

	/**
	 * Normalizes the input, so setVariant(7) stores MALE.
	 */
	public void setVariant(int v) {
		// Toute valeur autre que FEMALE donne MALE.
		this.entityData.set(DATA_VARIANT, v == FEMALE ? FEMALE : MALE);
		// Changes only the base max health, not the current health. That is why finalizeSpawn
		// calls setHealth right after.
		applyVariantStats();
	}

	/** PV et dégâts de base selon la variante : le mâle est plus robuste et tape plus fort que la laie. */
	private void applyVariantStats() {
		// The attribute lookups can return null, so each base value is set only when its attribute
		// exists.
		boolean male = getVariant() == MALE;
		var hp = getAttribute(Attributes.MAX_HEALTH);
		var dmg = getAttribute(Attributes.ATTACK_DAMAGE);
		if (hp != null) hp.setBaseValue(male ? 28.0 : 20.0);
		if (dmg != null) dmg.setBaseValue(male ? 6.0 : 4.0);
	}

	// =================== CYCLE DE VIE DES DONNÉES ===================

	@Nullable
	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
										MobSpawnType reason, @Nullable SpawnGroupData data) {
		// The parent runs first, then a 50/50 variant overrides whatever was set before spawn.
		SpawnGroupData d = super.finalizeSpawn(level, difficulty, reason, data);
		setVariant(this.random.nextBoolean() ? MALE : FEMALE); // applique les stats de la variante
		// Fills the new max health (28 or 20), since the mob was created at the default 24.
		setHealth(getMaxHealth());
		return d;
	}

	/**
	 * Corpse data is written only for a corpse, and a missing "Corpse" key loads as false.
	 */
	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putInt("Variant", getVariant());
		if (isCorpse()) {
			tag.putBoolean("Corpse", true);
			tag.putInt("DressLeft", getDressHitsLeft());
		}
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// setVariant on load also reapplies the variant stats, since base values set on attributes
		// here are not kept apart.
		if (tag.contains("Variant")) setVariant(tag.getInt("Variant"));
		// Rebuilds the corpse state the way die() does: no AI, invulnerable, corpse hitbox. With
		// NoAi set, the goals registered at construction never run.
		if (tag.getBoolean("Corpse")) {
			this.entityData.set(DATA_DEAD, true);
			this.entityData.set(DATA_DRESS_LEFT, tag.contains("DressLeft") ? tag.getInt("DressLeft") : getDressHitsMax());
			setNoAi(true);
			setInvulnerable(true);
			refreshDimensions();
		}
	}

	// =================== MÊLÉE : LE BOUTOIR ===================

	/** Déclenche l'anim d'attaque côté client + planifie l'impact serveur quelques ticks plus tard. */
	private void startHeadbutt() {
		// Sends the "attack" trigger to the "action" controller on every client tracking this
		// boar. Those names must match registerControllers.
		PacketDistributor.sendToPlayersTrackingEntity(this, new TriggerAnimPacket(getId(), "action", "attack"));
		// Arms the delayed impact, which tick() counts down.
		this.pendingHit = ATTACK_HIT_TICK;
	}

	@Override
	public void tick() {
		// super.tick runs the AI goals, which may arm pendingHit in this same tick. tickCorpse
		// then checks the server corpse timer.
		super.tick();
		tickCorpse();
		// Everything below is server-only logic for a living boar.
		if (level().isClientSide || isCorpse()) return;

		// Synchro "en charge" : un sanglier adulte poursuit une cible vivante.
		LivingEntity t = getTarget();
		// Rewritten every tick, so the flag drops as soon as the target is cleared or dies.
		// Clients read it to pick the RUN animation.
		entityData.set(DATA_CHARGING, t != null && t.isAlive() && !isBaby());

		// Abandonner la cible si la poursuite dure trop, si elle s'éloigne, meurt ou n'est plus attaquable.
		if (t != null) {
			// Gives up after 300 ticks without being hurt again, beyond 24 blocks (squared
			// distance over 576), on a dead target, or on a creative or spectator player. The last
			// attacker is cleared along with the target.
			if (++angryTicks > GIVE_UP_TICKS || distanceToSqr(t) > 24 * 24 || !t.isAlive()
					|| (t instanceof Player p && (p.isCreative() || p.isSpectator()))) {
				setTarget(null);
				setLastHurtByMob(null);
				angryTicks = 0;
			}
		} else {
			angryTicks = 0;
		}

		// Impact différé du boutoir : doHurtTarget + projection horizontale avec soulèvement.
		if (pendingHit >= 0 && --pendingHit < 0) {
			// Strikes whatever the target is at impact time, within 3.6 blocks. A target that has
			// stepped away or been cleared takes no hit.
			if (t != null && distanceToSqr(t) < 3.6 * 3.6 && doHurtTarget(t)) {
				// Pushes along the flat direction from boar to target at 0.6 strength with 0.35 of
				// lift. hurtMarked makes the new velocity reach the client.
				Vec3 push = t.position().subtract(position()).multiply(1, 0, 1).normalize().scale(0.6);
				t.push(push.x, 0.35, push.z);
				t.hurtMarked = true;
			}
		}
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		// A corpse takes no damage at all, on top of being invulnerable.
		if (isCorpse()) return false;
		boolean r = super.hurt(source, amount);
		// A fresh wound restarts the 300-tick give-up timer.
		if (r) angryTicks = 0; // nouvelle blessure : la poursuite repart de zéro
		return r;
	}

	// =================== HOOKS CADAVRE ===================

	@Override
	public void die(DamageSource source) {
		// A second die() on a mob already marked as a corpse goes through the vanilla death path.
		if (isCorpse()) { super.die(source); return; }
		// Super is not called and health stays above zero, so the mob skips the vanilla dying
		// state and death drops and stays in place as a carcass.
		setHealth(0.01F);
		entityData.set(DATA_DEAD, true);
		entityData.set(DATA_DRESS_LEFT, isBaby() ? 2 : MAX_DRESS_HITS);
		setNoAi(true); // le cadavre ne bouge plus et n'attaque plus
		goalSelector.removeAllGoals(g -> true);
		targetSelector.removeAllGoals(g -> true);
		setInvulnerable(true);
		// Switches the server hitbox to the 1.3 × 0.55 corpse size.
		refreshDimensions();
		playSound(SoundEvents.HOGLIN_DEATH, 1f, getVoicePitch());
	}

	@Override
	protected EntityDimensions getDefaultDimensions(Pose pose) {
		// A flat, wide box for the carcass, and the normal size otherwise.
		return isCorpse() ? EntityDimensions.scalable(1.3f, 0.55f) : super.getDefaultDimensions(pose);
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
		super.onSyncedDataUpdated(key);
		// Clients do not run die(), so they resize the hitbox when the synced dead flag arrives.
		if (DATA_DEAD.equals(key)) refreshDimensions();
	}

	/** Peau lâchée par un adulte entièrement dépecé. */
	protected Item hide() { return FoxItems.RAW_HIDE_T1.get(); }

	/** Chaque interaction retire un coup au compteur ; au dernier, loot + carcasse retirée du monde. */
	@Override
	public InteractionResult mobInteract(Player player, InteractionHand hand) {
		// A living boar gets the normal Animal interaction.
		if (!isCorpse()) return super.mobInteract(player, hand);
		// The client only reports success for the hand swing; the counting happens on the server.
		if (level().isClientSide) return InteractionResult.SUCCESS;
		// The check uses the unclamped count. An adult starting at 4 goes 3, 2, 1, 0, so loot
		// drops on the fourth interaction.
		int left = entityData.get(DATA_DRESS_LEFT) - 1;
		entityData.set(DATA_DRESS_LEFT, Math.max(0, left));
		playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1f, 1.2f);
		// Meat: a baby gives 1, an adult male 3 or 4, an adult female 2 or 3. Adults also drop 1
		// or 2 hides.
		if (left <= 0 && level() instanceof ServerLevel) {
			// Viande : 1 pour un marcassin, plus pour un mâle adulte que pour une laie.
			int meat = isBaby() ? 1 : (isMale() ? 3 : 2) + random.nextInt(2);
			this.spawnAtLocation(new ItemStack(Items.PORKCHOP, meat));
			// Peau uniquement sur un adulte.
			if (!isBaby())
				this.spawnAtLocation(new ItemStack(hide(), 1 + random.nextInt(2)));
			// Removes the carcass once its loot has spawned.
			discard();
		}
		return InteractionResult.SUCCESS;
	}


	// =================== INTERACTION / MISC ===================

	@Override
	public boolean isFood(ItemStack stack) { return false; /* pas de breeding */ }

	/**
	 * A fixed literal name chosen by age and variant, the same for a live boar or its corpse.
	 */
	@Override
	protected net.minecraft.network.chat.Component getTypeName() {
		// Nom d'espèce seul, y compris pour une carcasse.
		return net.minecraft.network.chat.Component.literal(isBaby() ? "Marcassin" : isMale() ? "Sanglier" : "Laie");
	}

	@Nullable
	@Override
	public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob mate) {
		// Builds a new boar with a random variant, or returns null if creation fails.
		BoarEntity baby = FoxEntities.BOAR.get().create(level);
		if (baby != null) baby.setVariant(this.random.nextBoolean() ? MALE : FEMALE);
		return baby;
	}

	/**
	 * A corpse makes no ambient sound.
	 */
	@Override
	protected SoundEvent getAmbientSound() { return isCorpse() ? null : SoundEvents.HOGLIN_AMBIENT; }
	@Override
	protected SoundEvent getHurtSound(DamageSource s) { return SoundEvents.HOGLIN_HURT; }
	@Override
	protected SoundEvent getDeathSound() { return SoundEvents.HOGLIN_DEATH; }
	/**
	 * A base pitch per kind (baby, male, female), shifted by up to ±0.05 at random.
	 */
	@Override
	public float getVoicePitch() { return (isBaby() ? 1.7f : isMale() ? 1.05f : 1.25f) + (this.random.nextFloat() - 0.5f) * 0.1f; }
	@Override
	protected float getSoundVolume() { return 0.7f; }

	/**
	 * Never despawns by distance. Corpses leave only through dressing, tickCorpse or kill.
	 */
	@Override public boolean removeWhenFarAway(double d) { return false; }
	@Override public boolean canBeLeashed() { return false; }
	/** Cadavre immobile : il ne se pousse pas et ne pousse personne. */
	@Override public boolean isPushable() { return !isCorpse() && super.isPushable(); }
	/**
	 * A corpse pushes no other entity.
	 */
	@Override protected void doPush(Entity e) { if (!isCorpse()) super.doPush(e); }

	// =================== GECKOLIB ===================

	private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.boar.idle");
	private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.boar.walk");
	private static final RawAnimation RUN = RawAnimation.begin().thenLoop("animation.boar.run");
	/**
	 * Plays once and holds its final pose for as long as the mob is a corpse.
	 */
	private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.boar.death");
	/**
	 * Plays once per trigger sent by startHeadbutt.
	 */
	private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("animation.boar.attack");
	/**
	 * Server ticks spent as a corpse. It is not saved, so it restarts from zero after a reload.
	 */
	private int corpseAge;

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar bar) {
		// Blends over 4 ticks between the corpse pose, idle and movement loops.
		bar.add(new AnimationController<>(this, "move", 4, state -> {
			if (isCorpse()) return state.setAndContinue(DEATH);
			if (!state.isMoving()) return state.setAndContinue(IDLE);
			// RUN = charge ou déplacement rapide ; sinon marche.
			boolean fast = isCharging() || getDeltaMovement().horizontalDistanceSqr() > 0.2 * 0.2; // ~0.2 b/t
			return state.setAndContinue(fast ? RUN : WALK);
		}));
		// Blends instantly and plays only while a triggered animation runs, otherwise it stops. It
		// receives the "attack" trigger sent in TriggerAnimPacket.
		bar.add(new AnimationController<>(this, "action", 0, state ->
				state.getController().isPlayingTriggeredAnimation() ? PlayState.CONTINUE : PlayState.STOP)
				.triggerableAnim("attack", ATTACK)
				.receiveTriggeredAnimations());
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

	// =================== CADAVRE ===================

	/** kill() = despawn silencieux si cadavre. */
	@Override
	public void kill() {
		// A corpse is removed at once, with no second death.
		if (isCorpse()) { discard(); return; }
		super.kill();
	}

	private void tickCorpse() {
		if (level().isClientSide || !isCorpse()) return;
		// 6000 ticks is 300 seconds at 20 ticks per second.
		if (++corpseAge > 6000) discard(); // ~5 min : la carcasse finit par disparaître
	}
}

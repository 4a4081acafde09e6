/*
 * Makes a passive flying insect whose whole flight is steered on the server in customServerAiStep,
 * with gravity off and no goals. pickTarget chooses either a random point above the ground or, one
 * time in three, a nearby flower. Each tick, the velocity is blended toward that point and the
 * body turns to face the way it moves. Reaching a flower sets the synced resting flag: the
 * butterfly holds still until a timer runs out or it is disturbed, then picks a new target.
 * Clients read the resting flag for the REST animation and the synced variant for texture and
 * name.
 */
package com.dornetor.mod.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/*
 * AmbientCreature volant passif - gravité off, vol géré côté serveur par setDeltaMovement,
 * corps orienté dans la direction du déplacement.
 *
 * Cycle : trajets aléatoires -> parfois vol vers une FLEUR proche -> pause posé dessus (REST)
 * -> envol vers un nouveau trajet. Chaque papillon est indépendant. La variante (texture + nom)
 * est tirée avec pondération dans finalizeSpawn.
 *
 * Pas de GoalSelector/MoveControl : tout le vol est piloté dans customServerAiStep.
 */
public class ButterflyEntity extends AmbientCreature implements GeoEntity {

	/**
	 * Stores the raw variant index. Readers reduce it modulo VARIANTS.length.
	 */
	private static final EntityDataAccessor<Integer> DATA_VARIANT =
			SynchedEntityData.defineId(ButterflyEntity.class, EntityDataSerializers.INT);
	/**
	 * Synced so clients can switch between the FLY and REST animations.
	 */
	private static final EntityDataAccessor<Boolean> DATA_RESTING =
			SynchedEntityData.defineId(ButterflyEntity.class, EntityDataSerializers.BOOLEAN);

	// monarque, machaon, morpho bleu, piéride, vulcain
	public static final String[] VARIANTS = {"monarque", "machaon", "morpho", "pieride", "vulcain"};
	/**
	 * Indexed in the same order as VARIANTS.
	 */
	private static final String[] NAMES = {"Monarque", "Machaon", "Morpho bleu", "Piéride", "Vulcain"};

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean variantSet; // true une fois la variante fixée (chargement ou appel explicite)
	/**
	 * The current destination, null until the first pickTarget. It is not saved.
	 */
	@Nullable private Vec3 target;
	/**
	 * True when the destination is a flower to land on rather than a waypoint to pass.
	 */
	private boolean targetIsFlower;
	private int restTicks; // durée restante de la pause sur une fleur
	/**
	 * Ticks before a forced re-target, set to 60–139 each time.
	 */
	private int retarget;

	public ButterflyEntity(EntityType<? extends AmbientCreature> type, Level level) {
		super(type, level);
		// With gravity off, all motion comes from setDeltaMovement in customServerAiStep.
		setNoGravity(true);
	}

	public static AttributeSupplier.Builder createAttributes() {
		// One health point, so any hit kills it.
		return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 1.0);
	}

	/**
	 * Any stored int maps into range: 7 becomes 2 (morpho) and -1 becomes 4.
	 */
	public int getVariant() { return Math.floorMod(entityData.get(DATA_VARIANT), VARIANTS.length); }
	/**
	 * Flags the variant as chosen so finalizeSpawn won't replace it.
	 */
	public void setVariant(int v) { entityData.set(DATA_VARIANT, v); variantSet = true; }
	public String texture() { return VARIANTS[getVariant()]; }
	public boolean isResting() { return entityData.get(DATA_RESTING); }

	@Override
	protected Component getTypeName() { return Component.literal(NAMES[getVariant()]); }

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder b) {
		super.defineSynchedData(b);
		b.define(DATA_VARIANT, 0);
		b.define(DATA_RESTING, false);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
										MobSpawnType type, @Nullable SpawnGroupData data) {
		// Draws r from 0 to 9: 0–2 gives 3, 3–4 gives 0, 5–6 gives 4, 7–8 gives 1, and 9 gives 2.
		if (!variantSet) { // 30 % piéride, 20 % monarque, 20 % vulcain, 20 % machaon, 10 % morpho
			int r = random.nextInt(10);
			setVariant(r < 3 ? 3 : r < 5 ? 0 : r < 7 ? 4 : r < 9 ? 1 : 2);
		}
		return super.finalizeSpawn(level, difficulty, type, data);
	}

	// -------- save

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		// Saves the already-reduced index.
		tag.putInt("Variant", getVariant());
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// Loading goes through setVariant, so a loaded butterfly keeps its variant.
		if (tag.contains("Variant")) setVariant(tag.getInt("Variant"));
	}

	// -------- IA ----------------------------------------------------------

	/** Trajet aléatoire ou vol vers une fleur proche. */
	private void pickTarget() {
		// Makes up to 24 random tries within ±8 blocks across and 10 below to 2 above the current
		// block; the first flower wins. It aims at the block centre, 0.75 above its base.
		targetIsFlower = false;
		if (random.nextInt(3) == 0) { // une fois sur 3 : chercher une fleur à portée
			BlockPos me = blockPosition();
			for (int i = 0; i < 24; i++) {
				BlockPos p = me.offset(random.nextInt(17) - 8, random.nextInt(13) - 10, random.nextInt(17) - 8);
				if (level().getBlockState(p).is(BlockTags.FLOWERS)) {
					target = new Vec3(p.getX() + 0.5, p.getY() + 0.75, p.getZ() + 0.5);
					targetIsFlower = true;
					return;
				}
			}
		}
		// Otherwise it aims within ±4 blocks across, above the heightmap top that skips leaves.
		// The height there is 1.5–6.5 blocks, or one time in five 6–10 blocks.
		double x = getX() + random.nextInt(9) - 4.0, z = getZ() + random.nextInt(9) - 4.0;
		int ground = level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z));
		double h = random.nextInt(5) == 0 ? 6.0 + random.nextDouble() * 4.0 : 1.5 + random.nextDouble() * 5.0;
		target = new Vec3(x, ground + h, z);
	}

	@Override
	protected void customServerAiStep() {
		super.customServerAiStep();
		// Motion is zeroed every tick while resting so it stays on the flower.
		if (isResting()) { // posé sur une fleur, en pause
			setDeltaMovement(Vec3.ZERO);
			// un joueur s'approche ou la fleur a disparu => s'envole
			boolean disturbed = level().getNearestPlayer(this, 2.0) != null
					|| !level().getBlockState(blockPosition()).is(BlockTags.FLOWERS);
			// Takes off when the rest timer ends, a player comes within 2 blocks, or the block
			// under it is no longer a flower.
			if (--restTicks <= 0 || disturbed) { // envol vers un nouveau trajet
				entityData.set(DATA_RESTING, false);
				// A small upward kick lifts it off before it steers toward the new target.
				setDeltaMovement(0, 0.15, 0);
				pickTarget();
			}
			return;
		}
		// Re-targets when it has no target, its timer has expired, or it runs into a wall.
		if (target == null || --retarget <= 0 || horizontalCollision) {
			pickTarget();
			retarget = 60 + random.nextInt(80);
		}
		Vec3 d = target.subtract(position());
		// Lands within about 0.39 blocks (squared distance 0.15) and snaps exactly onto the flower
		// point.
		if (targetIsFlower && d.lengthSqr() < 0.15) { // posé sur la fleur
			moveTo(target.x, target.y, target.z, getYRot(), 0);
			entityData.set(DATA_RESTING, true);
			// Rests for 100–259 ticks.
			restTicks = 100 + random.nextInt(160); // 5-13 s (20 ticks/s) sur une fleur
			return;
		}
		// A waypoint within 1 block chains straight to the next one without slowing.
		if (!targetIsFlower && d.lengthSqr() < 1.0) {
			pickTarget();
			retarget = 60 + random.nextInt(80);
			d = target.subtract(position());
		}
		Vec3 dir = d.normalize();
		Vec3 v = getDeltaMovement();
		// A sine wobble of ±0.06 with a period of about 7 ticks (2π/0.9), added to the vertical
		// aim.
		double flutter = Math.sin(tickCount * 0.9) * 0.06; // battement du vol erratique
		// Closes 12% of the horizontal gap toward a speed of 0.16 and 20% of the vertical gap per
		// tick. Starting still and heading along +x, the x speed becomes 0.0192 on the first tick.
		setDeltaMovement(v.add((dir.x * 0.16 - v.x) * 0.12,
				(dir.y * 0.12 + flutter - v.y) * 0.2,
				(dir.z * 0.16 - v.z) * 0.12));

		// Uses the velocity from before this tick's change. Minus 90 converts atan2 degrees to
		// Minecraft yaw.
		float yaw = (float) (Mth.atan2(v.z, v.x) * 57.295776F) - 90f; // rad -> deg, orientation vers la course réelle
		// Turns 30% of the wrapped difference each tick, so a 100° gap closes by 30°.
		setYRot(getYRot() + Mth.wrapDegrees(yaw - getYRot()) * 0.3F);
		// Keeps the body aligned with the head yaw.
		yBodyRot = getYRot();
	}

	// -------- physique fantôme -------------------------------------------

	@Override public boolean isPushable() { return false; }
	/**
	 * Neither pushes nor is pushed, takes no fall damage, and does not set off block triggers.
	 */
	@Override protected void doPush(Entity e) { }
	@Override public boolean causeFallDamage(float d, float m, DamageSource s) { return false; }
	@Override protected void checkFallDamage(double y, boolean onGround, BlockState s, BlockPos p) { }
	@Override public boolean isIgnoringBlockTriggers() { return true; }

	/**
	 * A very quiet volume.
	 */
	@Override
	protected float getSoundVolume() { return 0.1F; }

	// -------- animation : vol / pause -------------------------------------

	private static final RawAnimation FLY = RawAnimation.begin().thenLoop("animation.butterfly.fly");
	/**
	 * Loops while the synced resting flag is true.
	 */
	private static final RawAnimation REST = RawAnimation.begin().thenLoop("animation.butterfly.rest");

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// Blends over 3 ticks between REST and FLY, driven only by the resting flag.
		controllers.add(new AnimationController<>(this, "move", 3, state ->
				state.setAndContinue(isResting() ? REST : FLY)));
	}

	/**
	 * The GeckoLib cache created when the entity is constructed.
	 */
	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}

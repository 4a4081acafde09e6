/*
 * Drives a small tamed, gravity-free companion entity with two modes: it either hovers behind one
 * side of its owner and attacks targets, or wanders inside a habitat as decoration.
 * customServerAiStep runs every server tick and sends the entity to inhabitantStep, to attackStep,
 * or to the owner-follow code, in that order. playAttack arms the attack state, and attackStep
 * then runs it tick by tick. Clients never see that server state: they learn of attacks only
 * through the synced DATA_ATTACK_SEQ and DATA_ATTACK_STOP counters, which the GeckoLib controller
 * compares against its own last-seen copies. Model id, slot, rarity, stats and instance id are
 * synced data fields, and they are also written to and read back from NBT.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.cubees.CubeeEnchant;
import com.dornetor.mod.cubees.CubeeTypes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.loading.object.BakedAnimations;
import software.bernie.geckolib.util.GeckoLibUtil;

public class CubeeEntity extends TamableAnimal implements GeoEntity {
    /**
     * GeckoLib per-instance animation state, returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Model id selects the base scale, the height fix, the melee or ranged attack kind and the
     * animation file. It defaults to cubee_unicorn in defineSynchedData.
     */
    private static final EntityDataAccessor<String> DATA_MODEL_ID = SynchedEntityData.defineId(CubeeEntity.class, EntityDataSerializers.STRING);

    /** Which side of the owner this Cubee hangs on. */
    private static final EntityDataAccessor<Integer> DATA_SLOT = SynchedEntityData.defineId(CubeeEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> DATA_RARITY = SynchedEntityData.defineId(CubeeEntity.class, EntityDataSerializers.STRING);
    /** Rolled stats as "key=value;key=value". */
    private static final EntityDataAccessor<String> DATA_STATS = SynchedEntityData.defineId(CubeeEntity.class, EntityDataSerializers.STRING);
    /** The inventory instance id this Cubee represents. */
    private static final EntityDataAccessor<Integer> DATA_INSTANCE_ID = SynchedEntityData.defineId(CubeeEntity.class, EntityDataSerializers.INT);
    /** Bumped on every attack; clients play the animation on each change. */
    private static final EntityDataAccessor<Integer> DATA_ATTACK_SEQ = SynchedEntityData.defineId(CubeeEntity.class, EntityDataSerializers.INT);
    /** Bumped to interrupt an in-progress attack animation (target gone). */
    private static final EntityDataAccessor<Integer> DATA_ATTACK_STOP = SynchedEntityData.defineId(CubeeEntity.class, EntityDataSerializers.INT);
    /**
     * Client-side copy of DATA_ATTACK_STOP. MIN_VALUE means nothing has been seen yet, so the
     * first value read is only recorded and does not count as a stop.
     */
    private int lastAttackStop = Integer.MIN_VALUE;
    // Attack clip names, tried in this order.
    private static final String[] ATTACK_ANIMS = {"attack", "execute", "shoot_quick", "ultimate"};

    /** Minimum ticks between attacks (server cooldown gate). */
    private static final int ATTACK_COOLDOWN = 40;

    /**
     * Tick count at which the next playAttack is allowed; any earlier call returns without doing
     * anything.
     */
    private int attackReadyAt;
    /** Target to face until faceUntil (only while it's alive). */
    private int faceTargetId = -1;
    private int faceUntil;
    /** Dash toward the target between dashFrom ticks and dashUntil. */
    private int dashFrom, dashUntil;

    /** Server tick at which the hit lands. */
    private int impactAt;
    /**
     * True when no hit is pending. playAttack clears it, and the impact, the end of the dash or
     * the loss of the target sets it again.
     */
    private boolean impactDone = true;

    /**
     * Client-side copy of DATA_ATTACK_SEQ, with the same MIN_VALUE sentinel, so the value already
     * present on first sight never plays a clip.
     */
    private int lastAttackSeq = Integer.MIN_VALUE;

    /**
     * Client tick at which the current attack clip began, or -1 when none is running; isAttacking
     * compares it with attackTicks.
     */
    private int attackStart = -1;
    /** Animation length in ticks, resolved from the model's baked clip. */
    private int attackTicks;
    private String attackAnim;
    /**
     * Guards attackAnimation so the GeckoLib cache is looked up only once per model; setModelId
     * resets it.
     */
    private boolean attackAnimResolved;

    /** Rest position relative to the owner: this far to the side... */
    private static final double SIDE_DISTANCE = 1.1;
    /** ...and this far behind them. */
    private static final double BACK_DISTANCE = 0.85;
    /** Base height above the owner's feet, scaled by the owner's scale. */
    private static final double HEIGHT_OFFSET = 1.0;

    /**
     * Per-model vertical correction added to HEIGHT_OFFSET (scaled by the owner's scale),
     * so each rig floats at the same height regardless of where its origin sits.
     */
    private static double heightFix(String modelId) {
        // Unknown ids fall to the default of 0.0, so a new model floats at the plain HEIGHT_OFFSET
        // until it gets an entry here.
        return switch (modelId) {
            case "cubee_unicorn" -> 0.495;
            case "cubee_yeti" -> 0.5;
            case "cubee_crescent_guard" -> -0.18;
            case "cubee_maneki_neko" -> 0.102;
            case "cubee_badlands", "cubee_beach", "cubee_dripstone" -> 0.34;
            case "cubee_birch" -> 0.252;
            case "cubee_cherry_blossom", "cubee_dark_oak" -> 0.269;
            case "cubee_deep_dark" -> 0.234;
            case "cubee_taiga" -> 0.304;
            case "cubee_cave_crawler" -> -0.07;
            case "cubee_echo_bat" -> 0.066;
            case "cubee_meat_chomper", "cubee_skeleton_archer" -> -0.031;
            case "cubee_toxic_blob" -> -0.083;
            case "cubee_vortex_knight" -> 0.065;
            case "cubee_baby_ghast", "cubee_bombardier_creeper", "cubee_cannon",
                 "cubee_twinkle_witch" -> -0.566;
            case "cubee_slingshot" -> -0.564;
            case "cubee_hoody_fox" -> -0.569;
            case "cubee_llama" -> -0.548;
            case "cubee_swag_pillager" -> -0.620;
            case "cubee_cerberus" -> 0.378;
            case "cubee_kirin" -> 0.168;
            default -> 0.0;
        };
    }

    /** Follow-lerp factor per tick — lower = looser trail, higher = tighter orbit. */
    private static final double FOLLOW_SPEED = 0.18;

    public int getSlot() {
        return entityData.get(DATA_SLOT);
    }

    public void setSlot(int slot) {
        entityData.set(DATA_SLOT, slot);
    }

    public String getRarity() {
        return entityData.get(DATA_RARITY);
    }

    public void setRarity(String rarity) {
        entityData.set(DATA_RARITY, rarity);
    }

    public int getInstanceId() {
        return entityData.get(DATA_INSTANCE_ID);
    }

    public void setInstanceId(int id) {
        entityData.set(DATA_INSTANCE_ID, id);
    }

    /** Rolled stats parsed from the synced "key=value;..." string. */
    public Map<String, Integer> getStats() {
        // LinkedHashMap keeps the keys in the order they appear in the string, so a parse followed
        // by setStats writes the same order back.
        Map<String, Integer> out = new LinkedHashMap<>();
        String raw = entityData.get(DATA_STATS);
        if (raw.isEmpty()) {
            return out;
        }
        // For example "atk=5;hp=10" gives {atk=5, hp=10}. A part with no '=' or with an empty key
        // (eq == 0) is skipped, and a value that is not an integer is dropped without an error.
        for (String part : raw.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                try {
                    out.put(part.substring(0, eq), Integer.parseInt(part.substring(eq + 1)));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return out;
    }

    public void setStats(Map<String, Integer> stats) {
        // Joins the entries as key=value separated by ';'. Keys must contain neither character for
        // getStats to read them back, and an empty map stores "".
        StringBuilder sb = new StringBuilder();
        for (var e : stats.entrySet()) {
            if (sb.length() > 0) sb.append(';');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        entityData.set(DATA_STATS, sb.toString());
    }

    public CubeeEntity(EntityType<? extends TamableAnimal> type, Level level) {
        // Every instance starts tamed, floats with no gravity, has no collision physics and makes
        // no sound. Movement therefore comes only from setPos calls in the server AI step, never
        // from physics.
        super(type, level);
        this.setTame(true, false);
        this.setNoGravity(true);
        this.noPhysics = true;
        this.setNoAi(false);
        this.setSilent(true);
    }

    /**
     * SCALE starts at 1.0 here; setModelId later sets the per-model base, and followOwnerScale
     * multiplies it.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 10.0)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.SCALE, 1.0);
    }

    @Override
    protected void registerGoals() {
        // No goals — movement is driven by customServerAiStep.
    }

    // ---- Habitat inhabitancy -------------------------------------

    private int habitatEntityId = -1;
    private UUID habitatOwner;
    /**
     * The home and bounds fields are set only by makeInhabitant and read only by inhabitantStep.
     */
    private Vec3 home;       // floor point of the habitat
    private Vec3 wanderTo;
    private double homeRadius, homeMinY, homeMaxY, speed;
    private int restTicks;
    private float lookYaw;

    /** Turns this Cubee into room decoration: it wanders the habitat, never follows an owner. */
    public void makeInhabitant(int habitatEntityId, UUID owner, Vec3 floor,
    double radius, double minY, double maxY) {
        // Setting habitatEntityId to a value of 0 or more is what makes isInhabitant true, and
        // from then on customServerAiStep never runs the owner-follow code.
        this.habitatEntityId = habitatEntityId;
        this.habitatOwner = owner;
        this.home = floor;
        this.homeRadius = radius;
        this.homeMinY = minY;
        this.homeMaxY = maxY;
        // The first rest lasts 20–79 ticks, after which the first wander point is chosen.
        this.restTicks = 20 + random.nextInt(60);
        this.lookYaw = random.nextFloat() * 360f;
        // The tag keeps shouldBeSaved false, so inhabitants are never saved with the world.
        addTag("habitat_inhabitant");
    }

    public boolean isInhabitant() {
        return habitatEntityId >= 0;
    }

    public UUID habitatOwner() {
        return habitatOwner;
    }

    public int habitatEntityId() {
        return habitatEntityId;
    }

    private void inhabitantStep() {
        // Once a second (every 20 ticks) the habitat entity is looked up by id; if it is missing,
        // dead or not a HabitatEntity, the inhabitant removes itself.
        if (tickCount % 20 == 0 && !(level().getEntity(habitatEntityId)
                instanceof HabitatEntity h && h.isAlive())) {
            discard();
            return;
        }
        float wantYaw;
        if (wanderTo == null) {
            // Each resting tick has a 1-in-70 chance of choosing a new look yaw within ±70° of the
            // current facing.
            if (random.nextInt(70) == 0) { // look-around twitch
                lookYaw = getYRot() + (random.nextFloat() - 0.5f) * 140f;
            }
            wantYaw = lookYaw;
            if (--restTicks <= 0) {       // pick a new point inside the habitat
                double a = random.nextDouble() * Math.PI * 2;
                // Taking the square root of a uniform random number spreads points evenly over the
                // disc's area; without it they would crowd near the centre.
                double r = Math.sqrt(random.nextDouble()) * homeRadius;
                // y is an offset added to the floor point, so minY and maxY are heights above
                // home, not world Y values.
                double y = homeMinY + random.nextDouble() * (homeMaxY - homeMinY);
                wanderTo = home.add(Math.cos(a) * r, y, Math.sin(a) * r);
                speed = 0;
            }
        } else {
            // Within 0.03 blocks the point counts as reached: the wander ends, a rest of 40–159
            // ticks starts, and the current facing is kept.
            Vec3 d = wanderTo.subtract(position());
            double len = d.length();
            if (len < 0.03) {
                wanderTo = null;
                restTicks = 40 + random.nextInt(120);
                lookYaw = getYRot();
                wantYaw = lookYaw;
            } else {
                // Speed rises by 0.0015 per tick up to 0.025, but is also capped at 6% of the
                // remaining distance, with a floor of 0.006. For example, at len 0.2 the cap is
                // 0.012, so the Cubee slows down as it nears the point.
                speed = Math.min(Math.min(speed + 0.0015, 0.025), Math.max(0.006, len * 0.06));
                // k is the fraction of d to move this tick. min(len, speed) keeps the step from
                // passing the point.
                double k = Math.min(len, speed) / len;
                setPos(getX() + d.x * k, getY() + d.y * k, getZ() + d.z * k);
                // The yaw follows the path only when the horizontal part of the move is over 0.05;
                // for an almost vertical move the current yaw is kept so the Cubee does not spin.
                wantYaw = (Math.abs(d.x) + Math.abs(d.z) > 0.05)
                        ? (float) Math.toDegrees(Math.atan2(-d.x, d.z)) : getYRot();
            }
        }
        // Turn toward the wanted yaw, at most 4 degrees per tick; head and body follow.
        float cur = getYRot() + Mth.clamp(Mth.wrapDegrees(wantYaw - getYRot()), -4f, 4f);
        // For example, facing 0 and wanting 170 gives 4 after one tick. Wrapping takes the shorter
        // way round, so 350 to 10 turns through 0.
        setYRot(cur);
        yHeadRot = cur;
        yBodyRot = cur;
    }

    @Override
    protected void customServerAiStep() {
        if (isInhabitant()) {
            inhabitantStep();
            return;
        }
        // Owner lookup happens before the tracking check so that an owned Cubee whose owner cannot
        // be found is discarded at once.
        LivingEntity owner = getOwner();
        // Drop out once the owner is gone or this Cubee is no longer tracked for them.
        if (getOwnerUUID() != null && (owner == null
                || !CubeeSpawnManager.isTracked(getOwnerUUID(), getSlot(), getId()))) {
            // isTracked also checks this entity's id, so a Cubee replaced in its slot removes
            // itself here.
            discard();
            return;
        }
        // A Cubee with no owner UUID, such as an unowned one that is saved with the world, stays
        // where it is.
        if (owner == null) {
            return;
        }
        // While attackStep returns true, the follow code, the scale sync and the facing logic are
        // all skipped for that tick.
        if (attackStep()) { // the dash toward the target owns movement meanwhile
            return;
        }
        double s = owner.getScale();
        // Owner scale is reapplied every tick, so a change to the owner's size shows on the next
        // tick.
        followOwnerScale(s);
        // Mirror the owner's invisibility.
        if (isInvisible() != owner.isInvisible()) {
            setInvisible(owner.isInvisible());
        }
        float yawRad = (float) Math.toRadians(owner.getYRot());
        // With the owner's yaw at 0 and scale 1, slot 0 rests at offset (-1.1, _, -0.85) from the
        // owner and slot 1 at (+1.1, _, -0.85). Other yaws rotate the same offset.
        double sideSign = getSlot() == 1 ? -1 : 1; // each slot hangs off its own side
        double sideX = -Math.cos(yawRad) * sideSign * SIDE_DISTANCE * s;
        double sideZ = -Math.sin(yawRad) * sideSign * SIDE_DISTANCE * s;
        double backX = Math.sin(yawRad) * BACK_DISTANCE * s;
        double backZ = -Math.cos(yawRad) * BACK_DISTANCE * s;
        // Base height plus the per-model fix, scaled with the owner, with a gentle bob.
        double targetX = owner.getX() + sideX + backX;
        // For example, cubee_yeti with an owner of scale 2 rests (1.0 + 0.5) * 2 = 3.0 above the
        // owner's feet, plus a bob of ±0.08 that repeats about every 63 ticks.
        double targetY = owner.getY() + (HEIGHT_OFFSET + heightFix(getModelId())) * s
                + Math.sin(tickCount * 0.1) * 0.08;
        double targetZ = owner.getZ() + sideZ + backZ;
        double dx = targetX - getX();
        double dy = targetY - getY();
        double dz = targetZ - getZ();
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // Beyond 24 blocks, such as after a teleport, the Cubee snaps to the rest point instead of
        // trailing.
        if (dist > 24.0) {
            moveTo(targetX, targetY, targetZ, owner.getYRot(), 0.0f);
            setDeltaMovement(0, 0, 0);
        } else if (dist > 0.05) {
            // Each tick closes 18% of the gap, so a gap of 1.0 shrinks to 0.82 after one tick. The
            // delta is set so that state.isMoving on the client can choose the walk clip.
            setDeltaMovement(dx * FOLLOW_SPEED, dy * FOLLOW_SPEED, dz * FOLLOW_SPEED);
            setPos(getX() + dx * FOLLOW_SPEED, getY() + dy * FOLLOW_SPEED, getZ() + dz * FOLLOW_SPEED);
        } else {
            setDeltaMovement(0, 0, 0);
        }

        // Face the target until the attack cooldown ends, else the owner's heading.
        float yaw = owner.getYRot();
        // faceUntil equals attackReadyAt, so after an attack the Cubee keeps facing a live target
        // for the whole cooldown, even after the dash has ended.
        if (tickCount < faceUntil
                && level().getEntity(faceTargetId) instanceof LivingEntity t && t.isAlive()) {
            yaw = (float) Math.toDegrees(Math.atan2(-(t.getX() - getX()), t.getZ() - getZ()));
        }
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
    }

    /** Starts an attack toward the target: melee types dash in and strike, ranged types
     *  send a particle beam. Gated by a server cooldown; clients learn of it through
     *  DATA_ATTACK_SEQ. */
    public void playAttack(LivingEntity target) {
        String id = getModelId();
        CubeeTypes.Strike strike = CubeeTypes.MELEE.get(id);
        boolean ranged = CubeeTypes.RANGED.contains(id);
        // Models that are neither in MELEE nor in RANGED never attack, and any call during the
        // cooldown is ignored.
        if ((strike == null && !ranged) || tickCount < attackReadyAt) {
            return;
        }
        faceTargetId = target.getId();
        impactDone = false;
        if (strike != null) {
            // Strike timings are in seconds; convert to ticks.
            int impact = (int) Math.round(strike.impact() * 20.0);
            int length = (int) Math.round(strike.length() * 20.0);
            impactAt = tickCount + impact;
            dashFrom = tickCount + Math.max(0, impact - 2);
            // The dash runs at least 4 ticks past the impact, so the post-hit push always gets a
            // few ticks.
            dashUntil = tickCount + Math.max(length, impact + 4);
            attackReadyAt = tickCount + Math.max(ATTACK_COOLDOWN, (int) Math.round(strike.length() * 20.0));
        } else {
            impactAt = tickCount + 8;
            // A dashUntil of 0 tells attackStep to take the ranged branch, which fires the beam 8
            // ticks after the start.
            dashUntil = 0;
            dashFrom = 0;
            attackReadyAt = tickCount + ATTACK_COOLDOWN;
        }
        faceUntil = attackReadyAt;
        // Only the change in this counter matters to clients; its value itself carries no meaning.
        entityData.set(DATA_ATTACK_SEQ, entityData.get(DATA_ATTACK_SEQ) + 1);
    }

    /** Runs the live dash-strike; returns true while it owns the Cubee's movement. */
    private boolean attackStep() {
        // When no attack is active, this is the fast path every idle tick.
        if (dashUntil == 0 && impactDone) {
            return false;
        }
        // The target is looked up again each tick by id, so a dead, removed or unloaded target
        // ends the attack.
        LivingEntity t = level().getEntity(faceTargetId) instanceof LivingEntity le && le.isAlive() ? le : null;
        if (t == null) {
            // Target lost mid-attack: tell clients to stop the clip so the idle loop resumes.
            if (dashUntil > 0 || (!impactDone)) {
                // The stop counter changes only when a dash or a hit was still pending, so clients
                // are not told to stop an attack that has already finished.
                entityData.set(DATA_ATTACK_STOP, entityData.get(DATA_ATTACK_STOP) + 1);
            }
            impactDone = true;
            dashUntil = 0;
            faceUntil = 0;
            return false; // owner follow resumes
        }
        // A dashUntil above 0 means the melee branch; the ranged branch below runs only when it is
        // 0.
        if (dashUntil > 0) {
            if (tickCount >= dashUntil) {
                impactDone = true; // swing clip played out; owner follow resumes
                dashUntil = 0;
                return false;
            }
            if (tickCount < dashFrom) {
                return false; // wind-up plays in place
            }
            // dir is the horizontal unit vector from the target toward the Cubee. If the two are
            // within 0.01 blocks horizontally, it falls back to +Z so that normalize never divides
            // by zero.
            Vec3 dir = position().subtract(t.position()).multiply(1, 0, 1);
            dir = dir.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : dir.normalize();
            // The aim point sits on the Cubee's own side of the target. For a target 0.6 wide,
            // reach is 0.3 + 0.7 = 1.0 block from its centre.
            double reach = t.getBbWidth() / 2f + 0.7;
            double tx = t.getX() + dir.x * reach;
            double tz = t.getZ() + dir.z * reach;
            double ty = t.getY() + t.getBbHeight() * 0.5 - 0.9 * getScale(); // body-chest level
            double dx = tx - getX(), dy = ty - getY(), dz = tz - getZ();
            // The Cubee closes 70% of the gap per tick before the hit and 60% after, which gives a
            // fast lunge and then a gentler hold.
            double k = impactDone ? 0.6 : 0.7;
            setDeltaMovement(dx * k, dy * k, dz * k);
            setPos(getX() + dx * k, getY() + dy * k, getZ() + dz * k);
            if (impactDone) {
                // After the hit, nudge the target slightly away from the Cubee.
                t.push(-dir.x * 0.05, 0, -dir.z * 0.05);
                // hurtMarked makes the server send the push velocity to clients, so the nudge is
                // visible, including for player targets.
                t.hurtMarked = true;
            }
            float yaw = (float) Math.toDegrees(Math.atan2(-(t.getX() - getX()), t.getZ() - getZ()));
            setYRot(yaw);
            yBodyRot = yaw;
            yHeadRot = yaw;
            // The hit fires once, on the first dash tick at or after impactAt. A target lost
            // before then never gets hit.
            if (!impactDone && tickCount >= impactAt) {
                hit(t);
                level().playSound(null, t.getX(), t.getY(),
                        t.getZ(), SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 0.6f, 1.3f);
                ((ServerLevel) level()).sendParticles(ParticleTypes.SWEEP_ATTACK,
                        t.getX(), t.getY() + t.getBbHeight() * 0.5, t.getZ(), 1, 0, 0, 0, 0);
                impactDone = true;
            }
            return true;
        }
        // Ranged: hold position; at impact draw a particle beam from the Cubee to the target.
        if (impactDone) {
            return false;
        }
        // The impactAt > 0 check keeps a zero impact tick from firing a hit before any ranged
        // attack has been armed.
        if (impactAt > 0 && tickCount >= impactAt) {
            ServerLevel lvl = (ServerLevel) level();
            Vec3 from = position().add(0, 0.9 * getScale(), 0); // body-chest level
            Vec3 to = t.position().add(0, t.getBbHeight() * 0.5, 0);
            // Particles are spaced about 0.4 apart with at least 2 steps. A 4-block gap gives 10
            // steps and 11 particles; a 0.5 gap gives 2 steps and 3 particles.
            int steps = (int) Math.max(2, from.distanceTo(to) / 0.4);
            for (int i = 0; i <= steps; i++) {
                Vec3 p = from.lerp(to, i / (double) steps);
                lvl.sendParticles(ParticleTypes.CRIT, p.x, p.y, p.z, 1, 0, 0, 0, 0);
            }
            lvl.playSound(null, getX(), getY(), getZ(), SoundEvents.SNOWBALL_THROW,
                    SoundSource.PLAYERS, 0.6f, 0.8f);
            hit(t);
            impactDone = true;
        }
        return false;
    }

    /** The actual damage: a share of the owner's attack power, scaled by rarity tier. */
    private void hit(LivingEntity t) {
        // 5 is the damage used when the owner is not a LivingEntity. Otherwise damage is the
        // owner's ATTACK_DAMAGE times the share for this rarity tier.
        float dmg = 5f;
        if (getOwner() instanceof LivingEntity owner) {
            dmg = (float) (owner.getAttributeValue(Attributes.ATTACK_DAMAGE)
                    * CubeeEnchant.mythicDamageShare(CubeeEnchant.tierOf(getRarity())));
        }
        // Clearing invulnerableTime lets this hit land even if the target was hurt moments before.
        t.invulnerableTime = 0;
        t.hurt(damageSources().mobAttack(this), dmg);
    }

    /** Whether the attack animation is still playing. */
    public boolean isAttacking() {
        // Both attackStart and attackTicks are client-side and set only when a clip is found, so
        // this stays false for models that have no attack clip.
        return attackStart >= 0 && tickCount - attackStart < attackTicks;
    }

    /** Picks this model's attack clip if it has one (resolved once, then cached). */
    private String attackAnimation() {
        if (!attackAnimResolved) {
            attackAnimResolved = true;
            // Looks up the baked file for this model; a missing file leaves attackAnim null, so no
            // attack clip ever plays.
            BakedAnimations baked =
                    GeckoLibCache.getBakedAnimations().get(
                    ResourceLocation.fromNamespaceAndPath(
                            "foxdeathmod",
                            "animations/spells/" + getModelId() + ".animation.json"));
            if (baked != null) {
                // The first name in ATTACK_ANIMS present as animation.<modelId>.<name> wins; the
                // others are ignored.
                for (String n : ATTACK_ANIMS) {
                    Animation a =
                            baked.getAnimation("animation." + getModelId() + "." + n);
                    if (a != null) {
                        attackAnim = a.name();
                        // The clip length is rounded up to whole ticks, and isAttacking uses it as
                        // the play window.
                        attackTicks = (int) Math.ceil(a.length());
                        break;
                    }
                }
            }
        }
        return attackAnim;
    }

    /**
     * An owner UUID or either tag is enough to keep the entity out of the save. Owned Cubees are
     * respawned by CubeeSpawnManager tracking rather than from world data.
     */
    @Override
    public boolean shouldBeSaved() {
        // Owned, showcase and habitat Cubees are never saved with the world.
        return getOwnerUUID() == null && !getTags().contains("cubik_show")
                && !getTags().contains("habitat_inhabitant") && super.shouldBeSaved();
    }

    /**
     * Id of the SCALE modifier owned by followOwnerScale; keeping it fixed lets the old modifier
     * be found and replaced.
     */
    private static final ResourceLocation OWNER_SCALE =
            ResourceLocation.fromNamespaceAndPath(
                    "foxdeathmod", "owner_scale");

    /** Follows the owner's scale through a transient SCALE modifier, leaving the base
     *  value to setModelId. */
    private void followOwnerScale(double ownerScale) {
        AttributeInstance attr =
                this.getAttribute(Attributes.SCALE);
        if (attr == null) {
            return;
        }
        // ADD_MULTIPLIED_TOTAL multiplies the total by (1 + amount), so amount = ownerScale - 1
        // gives base * ownerScale. For example, a base of 0.5 with an owner of scale 2 ends at
        // 1.0.
        double want = ownerScale - 1.0;
        AttributeModifier current =
                attr.getModifier(OWNER_SCALE);
        double have = current == null ? 0 : current.amount();
        if (Math.abs(have - want) < 0.001) {
            return; // steady-state ticks stay allocation-free
        }
        attr.removeModifier(OWNER_SCALE);
        // At an owner scale of 1 the modifier is simply left off rather than added with an amount
        // of 0.
        if (Math.abs(want) >= 0.001) {
            attr.addTransientModifier(new AttributeModifier(
                    OWNER_SCALE, want, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /** No step sounds. */
    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
    }

    /** Always silent. */
    public boolean isSilent() {
        return true;
    }

    /**
     * Any damage that does not bypass invulnerability is rejected, so hit() from other Cubees,
     * players and mobs never harms a Cubee.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Only damage that bypasses invulnerability can hurt a Cubee.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return super.hurt(source, amount);
        }
        return false;
    }

    // Not interactable or breedable by players.

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Override
    public boolean isFood(ItemStack stack) {
        return false;
    }

    @Override
    public @Nullable AgeableMob getBreedOffspring(ServerLevel level, AgeableMob mate) {
        return null;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // These defaults hold until the spawner or readAdditionalSaveData sets real values. Slot 1
        // means the mirrored side in the follow code.
        builder.define(DATA_MODEL_ID, "cubee_unicorn");
        builder.define(DATA_SLOT, 1);
        builder.define(DATA_RARITY, "common");
        builder.define(DATA_STATS, "");
        builder.define(DATA_INSTANCE_ID, -1);
        builder.define(DATA_ATTACK_SEQ, 0);
        builder.define(DATA_ATTACK_STOP, 0);
    }

    public String getModelId() {
        return entityData.get(DATA_MODEL_ID);
    }

    public void setModelId(String modelId) {
        entityData.set(DATA_MODEL_ID, modelId);
        // Clears the cached attack clip so the next attack looks up the clips of the new model.
        attackAnimResolved = false; // re-resolve the attack clip for the new model
        // Base SCALE per model family; the owner's scale is applied on top as a modifier.
        double scale = switch (modelId) {
            case "cubee_unicorn", "cubee_yeti", "cubee_cerberus",
                    "cubee_kumiho", "cubee_chimera", "cubee_crescent_guard",
                    "cubee_kirin", "cubee_maneki_neko" -> 0.5;
            case "cubee_badlands", "cubee_beach", "cubee_birch", "cubee_cherry_blossom",
                    "cubee_dark_oak", "cubee_deep_dark", "cubee_dripstone",
                    "cubee_taiga" -> 0.562;
            default -> 1.0;
        };
        // The base scale is set here, and the owner's scale is multiplied in on top by the
        // OWNER_SCALE modifier, so the two never overwrite each other.
        AttributeInstance attr =
                this.getAttribute(Attributes.SCALE);
        if (attr != null) {
            attr.setBaseValue(scale);
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Stats are saved as the raw synced string, so entries with bad formats survive a save and
        // load unchanged.
        tag.putString("CubeeModelId", getModelId());
        tag.putInt("CubeeSlot", getSlot());
        tag.putString("CubeeRarity", getRarity());
        tag.putString("CubeeStats", entityData.get(DATA_STATS));
        tag.putInt("CubeeInstanceId", getInstanceId());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Each key is applied only if it is present. Missing keys keep their defaults, and going
        // through setModelId also restores the base scale and resets the attack-clip cache.
        if (tag.contains("CubeeModelId")) {
            setModelId(tag.getString("CubeeModelId"));
        }
        if (tag.contains("CubeeSlot")) {
            setSlot(tag.getInt("CubeeSlot"));
        }
        if (tag.contains("CubeeRarity")) {
            setRarity(tag.getString("CubeeRarity"));
        }
        if (tag.contains("CubeeStats")) {
            entityData.set(DATA_STATS, tag.getString("CubeeStats"));
        }
        if (tag.contains("CubeeInstanceId")) {
            setInstanceId(tag.getInt("CubeeInstanceId"));
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller's transition length of 5 blends changes between clips. The callback runs
        // on the client and turns counter changes into clip changes.
        controllers.add(
                new AnimationController<>(
                        this,
                        "controller",
                        5,
                        state -> {
                            // The server bumps this when the target is lost mid-attack:
                            // cut the attack clip short.
                            int stop = entityData.get(DATA_ATTACK_STOP);
                            if (lastAttackStop == Integer.MIN_VALUE) {
                                lastAttackStop = stop;
                            } else if (stop != lastAttackStop) {
                                lastAttackStop = stop;
                                // A stop that arrives when no clip is running only updates the
                                // stored copy.
                                if (isAttacking()) {
                                    attackStart = -1; // → idle below
                                    state.getController().forceAnimationReset();
                                }
                            }
                            // Each server attack bumps the synced counter — play the clip on
                            // a change unless one is already running.
                            int seq = entityData.get(DATA_ATTACK_SEQ);
                            if (lastAttackSeq == Integer.MIN_VALUE) {
                                lastAttackSeq = seq; // sync the first value without playing
                            } else if (seq != lastAttackSeq) {
                                lastAttackSeq = seq;
                                // An attack that arrives while a clip is still running is recorded
                                // but not replayed. attackAnimation() is resolved here on the
                                // client, which also fills attackTicks.
                                if (!isAttacking() && attackAnimation() != null) {
                                    attackStart = tickCount;
                                    state.getController().forceAnimationReset();
                                }
                            }
                            // The attack clip plays once, and when isAttacking turns false this
                            // falls through to the idle or walk loop.
                            if (isAttacking()) {
                                return state.setAndContinue(
                                        RawAnimation.begin().thenPlay(attackAnim));
                            }
                            // The clip names follow the pattern animation.<modelId>.walk or .idle.
                            String key = state.isMoving() ? "walk" : "idle";
                            return state.setAndContinue(
                                    RawAnimation.begin().thenLoop("animation." + getModelId() + "." + key));
                        })
        );
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}

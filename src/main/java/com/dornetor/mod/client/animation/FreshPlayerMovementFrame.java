/*
 * Locomotion layer of one player, added under the breathing and action layers. setupAnim reads
 * the walk cycle (phase and speed), sprinting, sneaking and being airborne, and ramps a sprint
 * lean and an air pose with real elapsed time. get3DTransform adds, on top of the lower layers: a
 * torso twist against the legs' stride with the head turned back so the gaze stays steady, a
 * forward lean when sprinting, and in the air the legs tucked and the arms lifted.
 */
package com.dornetor.mod.client.animation;

import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;
import com.zigythebird.playeranimcore.enums.PlayState;

import net.minecraft.client.player.AbstractClientPlayer;

/** Locomotion procédurale : torsion du buste à la marche, penché en course, pose en l'air. */
public class FreshPlayerMovementFrame extends PlayerAnimationController {

    /** Même fréquence que le balancier vanilla des jambes (radians par unité de foulée). */
    private static final float STRIDE_FREQ = 0.6662F;
    /** Torsion du buste à pleine foulée, et part rendue par la tête (degrés). */
    private static final float TORSO_TWIST = 7.0F;
    private static final float HEAD_COUNTER = 0.6F;
    /** Penché du buste en course (degrés). */
    private static final float SPRINT_LEAN = 9.0F;
    /** En l'air : jambes repliées, bras écartés (degrés). */
    private static final float AIR_LEG_X = -14.0F, AIR_ARM_Z = 10.0F;
    /** Rampe des poses de course et d'air, par seconde. */
    private static final float RAMP_PER_SEC = 6.0F;

    private final AbstractClientPlayer player;
    private float phase;
    private float amount;
    private float sprint;
    private float air;
    private long lastNanos = -1L;

    public FreshPlayerMovementFrame(AbstractClientPlayer player) {
        super(player, (controller, state, setter) -> PlayState.CONTINUE);
        this.player = player;
    }

    @Override
    public void setupAnim(AnimationData state) {
        super.setupAnim(state);
        float dt = computeDeltaSeconds();
        phase = player.walkAnimation.position() * STRIDE_FREQ;
        // The walk speed reaches about 1 at a run; the twist follows it, capped at full stride.
        amount = Math.min(1F, player.walkAnimation.speed(state.getPartialTick()));
        float sprintTarget = player.isSprinting() && !player.isCrouching() ? 1F : 0F;
        float airTarget = !player.onGround() && !player.isPassenger() && !player.isInWater()
                && !player.getAbilities().flying ? 1F : 0F;
        sprint = approach(sprint, sprintTarget, RAMP_PER_SEC * dt);
        air = approach(air, airTarget, RAMP_PER_SEC * dt);
    }

    @Override
    public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
        bone = super.get3DTransform(bone);
        float twist = (float) Math.sin(phase) * TORSO_TWIST * amount;
        switch (bone.getName()) {
            case "torso" -> {
                bone.rotY += rad(twist);
                bone.rotX += rad(SPRINT_LEAN * sprint);
            }
            case "head" -> bone.rotY += rad(-twist * HEAD_COUNTER);
            case "right_leg", "left_leg" -> bone.rotX += rad(AIR_LEG_X * air);
            case "right_arm" -> bone.rotZ += rad(AIR_ARM_Z * air);
            case "left_arm" -> bone.rotZ += rad(-AIR_ARM_Z * air);
            default -> { }
        }
        return bone;
    }

    /** Moves value toward target by at most step, without overshooting. */
    private static float approach(float value, float target, float step) {
        return value + Math.signum(target - value) * Math.min(Math.abs(target - value), step);
    }

    /** Delta-temps réel entre deux appels, plafonné à 0,25 s. */
    private float computeDeltaSeconds() {
        long now = System.nanoTime();
        if (lastNanos < 0L) {
            lastNanos = now;
            return 0F;
        }
        float dt = (now - lastNanos) / 1_000_000_000.0F;
        lastNanos = now;
        return Math.min(dt, 0.25F);
    }

    private static float rad(float degrees) {
        return (float) Math.toRadians(degrees);
    }
}

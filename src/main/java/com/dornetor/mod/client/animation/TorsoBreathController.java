/*
 * Breathing layer of one player, between the locomotion and action layers. The breath is a sine
 * on real time: slow and shallow at rest, faster and deeper after exertion. Exertion rises while
 * the player sprints or swims and falls back over a few seconds. get3DTransform adds the breath as
 * a small lift of the torso and the arms following it, and a nod of the head.
 */
package com.dornetor.mod.client.animation;

import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;
import com.zigythebird.playeranimcore.enums.PlayState;

import net.minecraft.client.player.AbstractClientPlayer;

/** Souffle abdominal : le buste se soulève au rythme de la respiration, plus vite après l'effort. */
public class TorsoBreathController extends PlayerAnimationController {

    /** Respirations par seconde au repos et à l'essoufflement maximal. */
    private static final float RATE_REST = 0.25F, RATE_WINDED = 0.75F;
    /** Amplitude (degrés) au repos et à l'essoufflement maximal. */
    private static final float AMP_REST = 1.6F, AMP_WINDED = 4.0F;
    /** Essoufflement gagné par seconde d'effort, perdu par seconde de repos. */
    private static final float EXERT_GAIN = 0.25F, EXERT_LOSS = 0.12F;

    private final AbstractClientPlayer player;
    /** Cycle position in turns; advanced by the rate so a change of rate never jumps the pose. */
    private float cycle;
    private float exertion;
    private float breath;
    private long lastNanos = -1L;

    public TorsoBreathController(AbstractClientPlayer player) {
        super(player, (controller, state, setter) -> PlayState.CONTINUE);
        this.player = player;
        // Each player starts at its own point of the cycle, so a crowd does not breathe in step.
        this.cycle = (player.getUUID().hashCode() & 0xFFFF) / 65536F;
    }

    @Override
    public void setupAnim(AnimationData state) {
        super.setupAnim(state);
        float dt = computeDeltaSeconds();
        boolean effort = player.isSprinting() || player.isSwimming();
        exertion = Math.max(0F, Math.min(1F, exertion + (effort ? EXERT_GAIN : -EXERT_LOSS) * dt));
        cycle = (cycle + lerp(RATE_REST, RATE_WINDED, exertion) * dt) % 1F;
        // Breath goes from 0 (exhaled) to 1 (inhaled).
        breath = 0.5F - 0.5F * (float) Math.cos(cycle * Math.PI * 2);
    }

    @Override
    public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
        bone = super.get3DTransform(bone);
        float amp = lerp(AMP_REST, AMP_WINDED, exertion) * breath;
        switch (bone.getName()) {
            // The chest opens backward on the inhale.
            case "torso" -> bone.rotX += rad(-amp);
            case "head" -> bone.rotX += rad(amp * 0.5F);
            // The arms hang from the shoulders, which rise and spread a little.
            case "right_arm" -> bone.rotZ += rad(amp * 0.5F);
            case "left_arm" -> bone.rotZ += rad(-amp * 0.5F);
            default -> { }
        }
        return bone;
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

    private static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    private static float rad(float degrees) {
        return (float) Math.toRadians(degrees);
    }
}

/*
 * Extends the vanilla player model so an NPC can hold a named pose taken from its client
 * appearance JSON, applied on top of vanilla limb animation each frame. setupAnim lets the parent
 * animate first. It then either hands the whole body to OdinAnim for the "odin" pose, or applies
 * one of the fixed poses in applyPose, and finally blends in the short wave triggered through
 * NpcClientState. Any base part that gets overridden is copied onto its overlay part (hat,
 * sleeves, pants, jacket) with copyFrom; without that, the skin's second layer would keep the
 * vanilla rotation.
 */
package com.dornetor.mod.client.npc;

import com.dornetor.mod.entity.npc.FoxNpcEntity;
import com.google.gson.JsonObject;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/**
 * Modèle joueur des PNJ : ajoute les poses (`appearance.pose`) par-dessus l'animation joueur vanilla.
 */
public class NpcPlayerModel extends PlayerModel<FoxNpcEntity> {

    public NpcPlayerModel(net.minecraft.client.model.geom.ModelPart root, boolean slim) {
        super(root, slim);
    }

    /** Pose choisie par le PNJ ("" si aucune). */
    public static String poseOf(FoxNpcEntity e) {
        JsonObject app = e.clientAppearance();
        // Returns "" when the appearance has not arrived yet or carries no pose, which makes
        // applyPose take its default branch.
        return app != null && app.has("pose") ? app.get("pose").getAsString() : "";
    }

    @Override
    public void setupAnim(FoxNpcEntity e, float ls, float la, float age, float yHead, float xHead) {
        // The parent must run first, because the poses below overwrite its rotations and the wave
        // uses them as lerp start points.
        super.setupAnim(e, ls, la, age, yHead, xHead);

        // Pose Odin : animation dédiée, aucune autre pose ne s'y superpose.
        if ("odin".equals(poseOf(e))) {
            OdinAnim.apply(this, e, age);
            // The overlays are copied here because the early return skips the copying at the end
            // of applyPose.
            this.hat.copyFrom(this.head);
            this.rightSleeve.copyFrom(this.rightArm);
            this.leftSleeve.copyFrom(this.leftArm);
            this.rightPants.copyFrom(this.rightLeg);
            this.leftPants.copyFrom(this.leftLeg);
            this.jacket.copyFrom(this.body);
            return;
        }

        // Pose persistante — écrase les bras/torse selon la pose choisie.
        applyPose(poseOf(e), age);

        // Geste de salut — joué par-dessus, côté client.
        float t = com.dornetor.mod.client.npc.NpcClientState.waveTime(e.getId());
        // A negative value means no wave; past 2.2 s the gesture is over, even though
        // NpcClientState keeps the entry for up to 5 s.
        if (t < 0 || t > 2.2f) return;
        // Enveloppe douce (smoothstep) + agitation du bras droit levé.
        float amt = net.minecraft.util.Mth.clamp(Math.min(t / 0.3f, (2.2f - t) / 0.35f), 0f, 1f);
        amt = amt * amt * (3f - 2f * amt);
        // wag swings ±0.38 rad at 13 rad/s, which is roughly two oscillations per second.
        float wag = net.minecraft.util.Mth.sin(t * 13f) * 0.38f;
        // Lerping from the current rotation means amt=0 leaves the pose or vanilla animation
        // untouched, and amt=1 fully raises the arm.
        rightArm.xRot = net.minecraft.util.Mth.lerp(amt, rightArm.xRot, -2.75f); // levé vers l'avant
        rightArm.yRot = net.minecraft.util.Mth.lerp(amt, rightArm.yRot, -0.15f);
        rightArm.zRot = net.minecraft.util.Mth.lerp(amt, rightArm.zRot, 0.25f + wag);
        rightSleeve.copyFrom(rightArm);
        // The nod is scaled by amt, so it fades in and out with the raised arm.
        head.xRot += net.minecraft.util.Mth.sin(t * 6f) * 0.06f * amt;  // léger hochement
        // Only the right arm and the head changed in the wave, so only their overlays are copied
        // again.
        hat.copyFrom(head);
    }

    /** Pose appliquée après l'animation vanilla. Les couches (sleeves…) sont recopiées à la fin. */
    private void applyPose(String pose, float age) {
        // Each case sets absolute rotations in radians, so the vanilla walk swing is lost on those
        // parts, while parts a case leaves alone keep the vanilla motion; age drives the slow idle
        // sine movements.
        switch (pose) {
            case "pick" -> {          // bras tendu vers le haut, une jambe levée
                float reach = net.minecraft.util.Mth.sin(age * 0.12f) * 0.08f;
                rightArm.xRot = -2.95f + reach; rightArm.yRot = 0.1f; rightArm.zRot = 0.12f;
                leftArm.xRot = -0.35f; leftArm.zRot = -0.2f;
                rightLeg.xRot = 0f;
                leftLeg.xRot = 0.85f + net.minecraft.util.Mth.sin(age * 0.12f) * 0.05f;
                head.xRot = -0.55f;
            }
            case "chair" -> { // assis sur la chaise
                rightArm.xRot = -0.35f; leftArm.xRot = -0.35f;   // bras posés sur les genoux
                rightArm.zRot = 0.05f; leftArm.zRot = -0.05f;
                head.xRot = 0.05f + net.minecraft.util.Mth.sin(age * 0.04f) * 0.03f;
            }
            case "crossed" -> {       // bras croisés, un peu raide
                rightArm.xRot = -0.95f; rightArm.yRot = -0.65f; rightArm.zRot = 0.1f;
                leftArm.xRot = -0.85f; leftArm.yRot = 0.7f; leftArm.zRot = -0.1f;
                head.xRot = -0.05f + net.minecraft.util.Mth.sin(age * 0.05f) * 0.03f;
            }
            case "behind" -> {        // mains derrière le dos
                rightArm.xRot = 0.45f; rightArm.yRot = 0.35f; rightArm.zRot = 0.15f;
                leftArm.xRot = 0.45f; leftArm.yRot = -0.35f; leftArm.zRot = -0.15f;
                head.xRot = -0.08f;
            }
            case "lean" -> {          // accoudé sur une table/barre
                rightArm.xRot = -1.45f; rightArm.yRot = -0.2f;
                leftArm.xRot = -1.25f; leftArm.yRot = 0.45f;
                head.xRot = 0.2f; head.zRot = 0.08f;
            }
            case "hammer" -> {        // lève le marteau et l'abat par cycles
                // attackTime 0→1 : montée rapide vers l'impact puis retour lent.
                float a = attackTime;
                // attackTime is the model's swing progress; a=0.15 gives k=0.5, a=0.3 gives k=1
                // (the impact), and a=0.65 gives 1-0.35/0.7=0.5 on the way back.
                float k = a <= 0.3f ? a / 0.3f : 1f - (a - 0.3f) / 0.7f;   // 0→1 impact, 1→0 retour
                k = net.minecraft.util.Mth.clamp(k, 0f, 1f);
                k = k * k * (3f - 2f * k);                          // smoothstep
                // k=0 holds the arm at -2.45 rad overhead, and k=1 brings it down to -0.60 rad.
                rightArm.xRot = -2.45f + 1.85f * k;                 // marteau levé ↔ abattu
                rightArm.yRot = -0.12f + 0.10f * k;
                rightArm.zRot = 0.08f;
                leftArm.xRot = -0.80f + net.minecraft.util.Mth.sin(age * 0.08f) * 0.04f;
                leftArm.yRot = 0.45f; leftArm.zRot = -0.1f;
                head.xRot = 0.50f + 0.08f * k;
            }
            case "wave" -> {          // bras levé qui oscille
                // Unlike the one-shot wave in setupAnim, this pose waves for as long as it is set,
                // driven only by age.
                float w = net.minecraft.util.Mth.sin(age * 0.45f) * 0.35f;
                rightArm.xRot = -2.75f; rightArm.yRot = -0.15f; rightArm.zRot = 0.25f + w;
            }
            case "dance" -> {
                float k = age * 0.35f;
                rightArm.xRot = -2.4f + net.minecraft.util.Mth.sin(k) * 0.6f;
                leftArm.xRot = -2.4f + net.minecraft.util.Mth.cos(k) * 0.6f;
                rightArm.zRot = 0.35f; leftArm.zRot = -0.35f;
                // The legs move in opposite phase, and the body twists at half the arm frequency.
                rightLeg.xRot = net.minecraft.util.Mth.sin(k) * 0.45f;
                leftLeg.xRot = -net.minecraft.util.Mth.sin(k) * 0.45f;
                body.yRot = net.minecraft.util.Mth.sin(k * 0.5f) * 0.3f;
                head.zRot = net.minecraft.util.Mth.sin(k) * 0.12f;
            }
            case "cheer" -> {
                float k = age * 0.6f;
                rightArm.xRot = -2.9f; leftArm.xRot = -2.9f;
                rightArm.zRot = 0.75f + net.minecraft.util.Mth.sin(k) * 0.2f;
                leftArm.zRot = -0.75f - net.minecraft.util.Mth.sin(k) * 0.2f;
                head.xRot = -0.3f;
            }
            case "write" -> {           // assis + bras qui écrivent
                // hauteur/posture assises via riding + scale() (translate 0,28) dans le renderer.
                // main droite sur la plume : petite oscillation + dérive latérale
                float w = net.minecraft.util.Mth.sin(age * 0.9f) * 0.06f;
                float drift = net.minecraft.util.Mth.sin(age * 0.11f) * 0.12f;
                rightArm.xRot = -1.05f + w; rightArm.yRot = -0.25f + drift; rightArm.zRot = 0.05f;
                leftArm.xRot = -0.95f; leftArm.yRot = 0.35f;     // maintient le bord du parchemin
                head.xRot = 0.6f; head.yRot = drift * 0.5f;      // tête penchée, suit la main
            }
            case "think" -> {          // main au menton, léger hochement
                rightArm.xRot = -1.95f; rightArm.yRot = -0.55f; rightArm.zRot = 0.1f;
                leftArm.xRot = -0.9f; leftArm.yRot = 0.75f;
                head.xRot = 0.25f + net.minecraft.util.Mth.sin(age * 0.05f) * 0.04f; head.zRot = 0.1f;
            }
            // An empty or unknown pose returns before the overlay copy, so the vanilla animation
            // is left as it is.
            default -> { return; } // aucune pose connue
        }
        // The copy runs for every known pose and covers the legs and body even when a case did not
        // touch them.
        hat.copyFrom(head);
        rightSleeve.copyFrom(rightArm);
        leftSleeve.copyFrom(leftArm);
        rightPants.copyFrom(rightLeg);
        leftPants.copyFrom(leftLeg);
        jacket.copyFrom(body);
    }
}

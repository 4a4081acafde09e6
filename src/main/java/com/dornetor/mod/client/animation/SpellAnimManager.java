/*
 * Plays the two phases of a spell cast on the caster: CAST raises the arms to channel, STRIKE
 * thrusts the main arm forward and releases. onCast and onStrike record the phase per caster UUID
 * with its wall-clock start, so poses blend smoothly between ticks. tick drops finished phases
 * and gives each player in the level, once, a cast layer in its animation manager. The layer
 * reads the caster's phase every frame and adds its rotations on top of the lower layers;
 * onRenderHand moves the first-person hand of the local player the same way.
 */
package com.dornetor.mod.client.animation;

import com.mojang.math.Axis;
import com.zigythebird.playeranim.accessors.IAnimatedPlayer;
import com.zigythebird.playeranim.animation.PlayerAnimManager;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;
import com.zigythebird.playeranimcore.enums.PlayState;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.neoforge.client.event.RenderHandEvent;

/** Animation de lancement de sort : incantation (CAST) puis frappe (STRIKE). */
public final class SpellAnimManager {

    /** Au-dessus de la couche d'action (700) : le geste du sort prime. */
    private static final int PRIORITY = 800;
    /** Durées (ms) : montée de l'incantation, incantation maximale sans frappe, frappe. */
    private static final long CAST_RAMP_MS = 300L;
    private static final long CAST_MAX_MS = 3000L;
    private static final long STRIKE_MS = 450L;

    private enum Phase { CAST, STRIKE }

    private record Anim(Phase phase, long startMs) {}

    /** Phase en cours par lanceur ; écrite par le thread client, lue au rendu. */
    private static final Map<UUID, Anim> ANIMS = new ConcurrentHashMap<>();
    /** Managers already given the cast layer, held weakly like PlayerMovementAnimation's set. */
    private static final Set<PlayerAnimManager> equipped = Collections.newSetFromMap(new WeakHashMap<>());

    private SpellAnimManager() {}

    public static void onCast(UUID caster) {
        ANIMS.put(caster, new Anim(Phase.CAST, System.currentTimeMillis()));
    }

    public static void onStrike(UUID caster) {
        ANIMS.put(caster, new Anim(Phase.STRIKE, System.currentTimeMillis()));
    }

    /** Tick client : retire les phases finies, équipe les joueurs du niveau. */
    public static void tick() {
        long now = System.currentTimeMillis();
        ANIMS.values().removeIf(a -> now - a.startMs() > (a.phase() == Phase.CAST ? CAST_MAX_MS : STRIKE_MS));
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        for (AbstractClientPlayer player : mc.level.players()) {
            if (!(player instanceof IAnimatedPlayer animated)) continue;
            PlayerAnimManager manager = animated.playerAnimLib$getAnimManager();
            if (manager != null && equipped.add(manager)) manager.addAnimLayer(PRIORITY, new Layer(player));
        }
    }

    /** Main en vue à la première personne : levée pendant l'incantation, poussée à la frappe. */
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || event.getHand() != InteractionHand.MAIN_HAND) return;
        Anim a = ANIMS.get(mc.player.getUUID());
        if (a == null) return;
        float lift = lift(a), push = push(a);
        // Raised: up and tilted back; the strike pushes it forward and down into the throw.
        event.getPoseStack().translate(0.0F, 0.18F * lift * (1F - push), -0.12F * lift - 0.25F * lift * push);
        event.getPoseStack().mulPose(Axis.XP.rotationDegrees(lift * (25.0F - 40.0F * push)));
    }

    /**
     * Weight of the whole gesture: ramps in over CAST_RAMP_MS when casting; a strike holds it for
     * its first third, then lets it fall back to 0 at the end.
     */
    private static float lift(Anim a) {
        long dt = System.currentTimeMillis() - a.startMs();
        if (a.phase() == Phase.CAST) return smoothStep(dt / (float) CAST_RAMP_MS);
        float t = dt / (float) STRIKE_MS;
        return 1F - smoothStep((t - 0.33F) / 0.67F);
    }

    /** Avancée de la frappe : 0 pendant l'incantation, 0 → 1 sur le premier tiers de la frappe. */
    private static float push(Anim a) {
        if (a.phase() != Phase.STRIKE) return 0F;
        return smoothStep((System.currentTimeMillis() - a.startMs()) / (STRIKE_MS * 0.33F));
    }

    private static float smoothStep(float t) {
        t = Math.max(0F, Math.min(1F, t));
        return t * t * (3F - 2F * t);
    }

    private static float rad(float degrees) {
        return (float) Math.toRadians(degrees);
    }

    /** Couche du geste de sort d'un joueur ; inerte quand il ne lance rien. */
    private static final class Layer extends PlayerAnimationController {
        private final AbstractClientPlayer player;

        Layer(AbstractClientPlayer player) {
            super(player, (controller, state, setter) -> PlayState.CONTINUE);
            this.player = player;
        }

        @Override
        public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
            bone = super.get3DTransform(bone);
            Anim a = ANIMS.get(player.getUUID());
            if (a == null) return bone;
            float lift = lift(a), push = push(a);
            boolean right = player.getMainArm() == HumanoidArm.RIGHT;
            float side = right ? 1F : -1F;
            String main = right ? "right_arm" : "left_arm";
            String off = right ? "left_arm" : "right_arm";
            String name = bone.getName();
            if (name.equals(main)) {
                // Channel with the hand high (-130), then the strike brings it level ahead (-85).
                bone.rotX += rad(lift * (-130F + 45F * push));
                bone.rotY += rad(-15F * lift * (1F - push) * side);
            } else if (name.equals(off)) {
                bone.rotX += rad(-60F * lift * (1F - push));
                bone.rotY += rad(25F * lift * (1F - push) * side);
            } else if (name.equals("torso")) {
                // Leans back while channelling, forward and turned into the strike.
                bone.rotX += rad(lift * (-6F + 16F * push));
                bone.rotY += rad(14F * lift * push * side);
            } else if (name.equals("head")) {
                bone.rotX += rad(-8F * lift * (1F - push));
            }
            return bone;
        }
    }
}

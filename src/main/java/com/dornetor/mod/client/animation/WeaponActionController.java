/*
 * Animates one player's arms, torso, head and legs in code. setupAnim runs each frame and
 * refreshes the state: real elapsed time, the held item's style, swing and bucket edges, attack
 * and bail progress, the aim ramp and drink progress. get3DTransform then runs per bone and adds
 * rotations on top of the parent transform, in a fixed precedence: drinking, then bailing, then
 * aim combined with any strike. swingCurve, strikePart and lerpPhase shape the attack value from 0
 * to 1 into a windup followed by a strike. Tuning values come from tune with inline defaults.
 */
package com.dornetor.mod.client.animation;

import com.dornetor.mod.client.claude.ClaudeTune;
import com.dornetor.mod.client.potion.PotionClient;
import com.dornetor.mod.inventory.EquipmentItemTags;
import com.dornetor.mod.ship.BailingBucketItem;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;
import com.zigythebird.playeranimcore.enums.PlayState;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.NotNull;

/**
 * Animation des bras par code (rotation des os) :
 * <ul>
 *   <li>balancement d’arme selon son type (épée, lourd, estoc, outil, poing) ;</li>
 *   <li>visée à l’arc ou à l’arbalète ;</li>
 *   <li>boisson et vidage du seau, réglables via {@link ClaudeTune}.</li>
 * </ul>
 * Quand <b>Better Combat</b> est chargé, le balancement d’arme lui est laissé ;
 * seule la visée reste ici.
 */
public class WeaponActionController extends PlayerAnimationController {

    /** Le mod combat pilote le swing : on s’efface (visée gardée). */
    private static final boolean BETTER_COMBAT = ModList.get().isLoaded("bettercombat");

    /** Styles de coup ; fraction du swing passée à armer. */
    private enum Style {
        SWORD, HEAVY, THRUST, TOOL, FIST;

        /**
         * Attack below 0.38 is the windup and the rest is the strike, so a 0.62 s sword swing
         * spends about 0.24 s winding up.
         */
        private static final float WINDUP_END = 0.38F;
    }

    /** Durée (s) du swing, par style. */
    private static float durationOf(Style style) {
        // Gives the seconds the attack value takes to go from 0 to 1; setupAnim divides each
        // frame's delta by it.
        return switch (style) {
            case HEAVY -> 1.05F;
            case THRUST -> 0.45F;
            case TOOL -> 0.55F;
            case FIST -> 0.38F;
            default -> 0.62F; // SWORD
        };
    }

    /** Variantes du balancement d'épée (degrés), l'une tirée à chaque coup. */
    private static final Swing[] SWORD_SWINGS = {
            new Swing(-130.0F, 62.0F, 0F, 0F, -10.0F, 10.0F, 8.0F, 6.0F, 18.0F, 12.0F),
            new Swing(-55.0F, -25.0F, -80.0F, 75.0F, -85.0F, -85.0F, 34.0F, 18.0F, 4.0F, 16.0F),
            new Swing(-18.0F, 96.0F, 22.0F, 0F, 0F, 0F, 14.0F, 8.0F, 10.0F, 20.0F)
    };

    /** Lourd : levée haute → abattue. */
    private static final float HEAVY_RAISE_X = -145.0F, HEAVY_STRIKE_X = 55.0F;
    /** Lourd : flexion du buste à la frappe et rapprochement des mains. */
    private static final float HEAVY_TORSO_BEND = 22.0F, HEAVY_GRIP_Y = 34.0F;

    /** Arme d’hast : tir tenu → estoc marqué. */
    private static final float THRUST_PULL_X = -35.0F, THRUST_PUSH_X = -95.0F;

    /** Outil : la pointe monte puis frappe. */
    private static final float TOOL_RAISE_X = -115.0F, TOOL_STRIKE_X = 30.0F;

    /** Poings : bras levé puis coup. */
    private static final float FIST_RAISE_X = -55.0F, FIST_STRIKE_X = -20.0F;

    /** Torsion du {@code torso} le long du swing (degrés). */
    private static final float SWORD_TORSO_TWIST = 18.0F;

    /** Rampe de visée, par seconde. */
    private static final float AIM_RAMP_PER_SEC = 9.0F;
    /** Posture de visée (degrés) : bras avant, bras de corde, torsion du buste. */
    private static final float AIM_FRONT_ARM_X = 0.0F, AIM_FRONT_ARM_Y = 14.0F;
    private static final float AIM_DRAW_ARM_X = -12.0F, AIM_DRAW_ARM_Y = 46.0F;
    private static final float AIM_TORSO_TWIST = 22.0F;
    /** Part du pitch de regard reportée sur les bras en visée. */
    private static final float AIM_PITCH_CANCEL = 1.0F;

    private final AbstractClientPlayer player;
    /**
     * Attack progress, where 1 means no strike; a swing start sets it to 0 and it climbs back to
     * 1.
     */
    private float attack = 1F;
    /**
     * The previous frame's swinging flag, so that swings and bails start only on the rising edge
     * and not on every frame the arm swings.
     */
    private boolean wasSwinging;
    private Swing swing = SWORD_SWINGS[0];
    /**
     * Aim blend from 0 to 1, ramped toward its target instead of switched.
     */
    private float aim;
    /** Pitch de regard vanilla courant (degrés, négatif = regard vers le haut). */
    private float viewPitch;
    private Style style = Style.FIST;
    /**
     * Drives side to +1 or -1 so that Y and Z rotations mirror for a left main arm.
     */
    private boolean mainHandRight = true;
    /**
     * The negative value marks that no frame has been timed yet.
     */
    private long lastNanos = -1L;
    /** Animation de boisson en cours. {@code < 0} = aucune, {@code >= 0} = progression. */
    private float drink = -1F;
    /** Ticks d’utilisation (ou d’existence), pour le rythme des gorgées. */
    private float drinkTicks;
    /** La boisson se prend au bras droit ? */
    private boolean drinkRight;
    /** Progression du geste de vidage du seau. {@code >= 1} = aucun vidage en cours. */
    private float bail = 1F;
    /** Geste de vidage : projeter le contenu (seau plein) ou plonger le seau (seau vide). */
    private boolean bailThrow;

    public WeaponActionController(AbstractClientPlayer player) {
        // The state handler always returns CONTINUE; all motion comes from the bone overrides
        // below.
        super(player, (controller, state, setter) -> PlayState.CONTINUE);
        this.player = player;
    }

    /** Couche toujours active. */
    public boolean isActive() {
        // Always reports active, whatever the current state.
        return true;
    }

    @Override
    public void setupAnim(AnimationData state) {
        // The parent state is set up before this layer's own fields change.
        super.setupAnim(state);
        float dt = computeDeltaSeconds();
        ItemStack held = player.getMainHandItem();
        // The style is recomputed every frame from the main-hand item, so switching items
        // mid-swing changes the duration and pose of the running strike.
        style = styleOf(held);
        mainHandRight = player.getMainArm() == HumanoidArm.RIGHT;

        // Détection du swing (front montant) ; le seau a son propre geste.
        boolean swinging = player.swinging;
        boolean bucket = held.getItem() instanceof BailingBucketItem;
        // A bucket swing starts the bail gesture even when the combat mod drives weapon swings,
        // and it never starts an attack.
        if (swinging && !wasSwinging && bucket) {
            bail = 0F;
            // A full bucket selects the throw gesture and an empty one the dip.
            bailThrow = ((BailingBucketItem) held.getItem()).full;
        }
        // Bail advances by dt over the tuned duration, 0.7 s by default; at 1/60 s per frame that
        // is about 0.024 per frame, roughly 42 frames, clamped at 1.
        if (bail < 1F) bail = Math.min(1F, bail + dt / tune("bail.dur", 0.7F));
        if (swinging && !wasSwinging && !BETTER_COMBAT && !bucket) {
            attack = 0F;
            // floorMod keeps the index in 0 to 2 even if the UUID hash makes the sum negative.
            // Mixing the tick count with the UUID varies the chosen variant per swing and per
            // player.
            swing = SWORD_SWINGS[Math.floorMod(player.tickCount * 2654435761L + player.getUUID().hashCode(),
                    SWORD_SWINGS.length)];
        }
        wasSwinging = swinging;
        if (attack < 1F) {
            // For example, a 0.38 s fist swing at 1/60 s per frame adds about 0.044 per frame and
            // finishes after about 23 frames.
            attack = Math.min(1F, attack + dt / durationOf(style));
        }

        // Visée à l’arc ou à l’arbalète ; rampe continue.
        boolean aiming = player.isUsingItem() && player.getUseItem().getItem() instanceof BowItem
                || player.isUsingItem() && player.getUseItem().getItem() instanceof CrossbowItem;
        // The partial tick makes the pitch match the rendered frame.
        viewPitch = player.getViewXRot(state.getPartialTick());

        // When nothing is being used, the main-hand stack is passed instead.
        ItemStack used = player.isUsingItem() ? player.getUseItem() : player.getMainHandItem();
        drink = PotionClient.drinkProgress(player, used, state.getPartialTick());
        // The tick count plus the partial tick gives a continuous clock for the swallowing rhythm.
        drinkTicks = (player.isUsingItem() ? player.getTicksUsingItem() : player.tickCount)
                + state.getPartialTick();
        // Parses as (used hand is main hand) == mainHandRight, which is true when a right-handed
        // player uses the main hand or a left-handed one uses the off hand, that is, whenever the
        // using hand is the right arm.
        drinkRight = player.getUsedItemHand() == InteractionHand.MAIN_HAND == mainHandRight;
        float aimTarget = aiming ? 1F : 0F;
        // Moves aim toward its target by at most 9 per second times dt, without overshooting. At
        // 1/60 s per frame the step is 0.15, so aim blends fully in within seven frames.
        aim += Math.signum(aimTarget - aim) * Math.min(Math.abs(aimTarget - aim), AIM_RAMP_PER_SEC * dt);
    }

    @Override
    @NotNull
    public PlayerAnimBone get3DTransform(@NotNull PlayerAnimBone bone) {
        // Every rotation below is added to the parent's result.
        bone = super.get3DTransform(bone);

        boolean striking = attack < 1F;
        // La boisson prime sur tout, puis le vidage du seau.
        if (drink >= 0F) {
            applyDrink(bone);
            return bone;
        }
        if (bail < 1F) {
            applyBail(bone);
            return bone;
        }
        // Idle frames leave the bone exactly as the parent produced it.
        if (!striking && aim <= 0F) {
            return bone;
        }
        // Main and off arm are resolved from handedness because the bone names are fixed as right
        // and left.
        boolean isMain = bone.getName().equals(mainHandRight ? "right_arm" : "left_arm");
        boolean isOff = bone.getName().equals(mainHandRight ? "left_arm" : "right_arm");
        float side = mainHandRight ? 1F : -1F;
        // Visée, cumulée au coup éventuel.
        if (aim > 0F) {
            if (isMain || isOff) {
                // Both arms get the opposite of the view pitch scaled by aim, so at full aim a
                // pitch of -30 adds 30 degrees.
                bone.rotX += rad(-viewPitch * AIM_PITCH_CANCEL * aim);
            }
            if (isMain) {
                bone.rotX += rad(AIM_DRAW_ARM_X * aim);
                bone.rotY += rad(-AIM_DRAW_ARM_Y * aim * side);
            } else if (isOff) {
                bone.rotX += rad(AIM_FRONT_ARM_X * aim);
                bone.rotY += rad(AIM_FRONT_ARM_Y * aim * side);
            } else if (bone.getName().equals("torso")) {
                bone.rotY += rad(AIM_TORSO_TWIST * aim * side);
            }
        }
        // Any aim already applied stays in place when no strike is running.
        if (!striking) {
            return bone;
        }
        // Amplitude du balancier : armée puis frappe.
        float amp = swingCurve();

        switch (style) {
            case SWORD -> applySwordSwing(bone, isMain, isOff, side, amp);
            case HEAVY -> {
                if (isMain || isOff) {
                    bone.rotX += rad(lerpPhase(HEAVY_RAISE_X, HEAVY_STRIKE_X, amp));
                    // Les deux mains se rapprochent de l’axe pendant le coup.
                    float inward = HEAVY_GRIP_Y * Math.max(amp, strikePart() * 0.6F);
                    // The opposite signs make the two arms turn toward each other.
                    bone.rotY += rad(isMain ? -inward * side : inward * side);
                }
                if (bone.getName().equals("torso")) {
                    bone.rotX += rad(HEAVY_TORSO_BEND * strikePart()); // le coup emporte le buste
                }
            }
            case THRUST -> {
                if (isMain) {
                    bone.rotX += rad(lerpPhase(THRUST_PULL_X, THRUST_PUSH_X, amp));
                }
            }
            case TOOL -> {
                if (isMain) {
                    bone.rotX += rad(lerpPhase(TOOL_RAISE_X, TOOL_STRIKE_X, amp));
                }
            }
            case FIST -> {
                if (isMain) {
                    bone.rotX += rad(lerpPhase(FIST_RAISE_X, FIST_STRIKE_X, amp));
                }
            }
        }
        return bone;
    }

    /** Boisson : une main porte la bouteille à la bouche, l’autre retire le bouchon. */
    private void applyDrink(PlayerAnimBone bone) {
        // The drink phases run as follows: the bottle rises over progress 0 to 0.18, the cork is
        // tugged between 0.12 and 0.30 with its peak at 0.21, and the bottle then tilts to drink
        // over 0.30 to 0.46.
        final float uncorkEnd = 0.30F;
        float up = smoothStep(clamp01(drink / 0.18F)); // élévation de la bouteille
        float d = smoothStep(clamp01((drink - uncorkEnd) / 0.16F)); // bascule pour boire
        // tirage du bouchon (autre main) le temps du retrait
        float tug = drink > 0.12F && drink < uncorkEnd
                ? (float) Math.sin((drink - 0.12F) / (uncorkEnd - 0.12F) * Math.PI) : 0F;
        // A sine of ticks times pi/2 gives one swallow every four ticks. Because it is multiplied
        // by d, it only plays once tilting has begun.
        float glug = (float) Math.sin(drinkTicks * Math.PI / 2.0) * d; // déglutitions
        String bottleArm = drinkRight ? "right_arm" : "left_arm";
        String corkArm = drinkRight ? "left_arm" : "right_arm";
        // Mirrors Y and Z for whichever arm holds the bottle.
        float in = drinkRight ? -1F : 1F;

        String name = bone.getName();
        if (name.equals(bottleArm)) {
            // Blends from the raised pose, scaled by up, to the drinking pose as d goes from 0 to
            // 1.
            bone.rotX += rad(lerp(tune("tp.bottle.up.x", -50F) * up, tune("tp.bottle.drink.x", -130F), d)
                    + glug * 4F);
            bone.rotY += rad(lerp(tune("tp.bottle.up.y", 25F) * up, tune("tp.bottle.drink.y", 40F), d) * in);
            bone.rotZ += rad(lerp(tune("tp.bottle.up.z", 0F) * up, tune("tp.bottle.drink.z", 0F), d) * in);
        } else if (name.equals(corkArm)) {
            // reach falls to 0 at full tilt, so the cork arm stays down while drinking.
            float reach = up * (1F - d); // la main du bouchon redescend quand on boit
            bone.rotX += rad(tune("tp.cork.x", -60F) * reach + tune("tp.cork.tug.x", 15F) * tug);
            bone.rotY += rad((tune("tp.cork.y", -28F) * reach + tune("tp.cork.tug.y", 26F) * tug) * in);
            bone.rotZ += rad(tune("tp.cork.z", 0F) * reach * in);
        } else if (name.equals("head")) {
            bone.rotX += rad(tune("tp.head.x", -22F) * d - glug * tune("tp.head.glug", 5F));
        } else if (name.equals("torso")) {
            bone.rotX += rad(tune("tp.torso.x", -6F) * d);
        }
    }

    /** Vidage du seau : lancé (seau plein) ou plongée (seau vide). */
    private void applyBail(PlayerAnimBone bone) {
        String name = bone.getName();
        boolean arm = name.equals("right_arm") || name.equals("left_arm");
        // The sign mirrors the Y turn so that both arms grip inward.
        float in = name.equals("right_arm") ? -1F : 1F;
        if (bailThrow) {
            // Recul, puis projection vers l’avant.
            float wind = smoothStep(bail / 0.30F) * (1F - smoothStep((bail - 0.30F) / 0.15F));
            // fling rises from 0.30 to 0.52 and fades from 0.66 to 1, overlapping the end of the
            // windup.
            float fling = smoothStep((bail - 0.30F) / 0.22F)
                    * (1F - smoothStep((bail - 0.66F) / 0.34F));
            if (arm) {
                bone.rotX += rad(tune("bail.tp.wind.x", 30F) * wind
                        - tune("bail.tp.fling.x", 120F) * fling);
                bone.rotY += rad(tune("bail.tp.grip.y", 24F) * Math.max(wind, fling) * in);
            } else if (name.equals("torso")) {
                bone.rotX += rad(-tune("bail.tp.wind.torso", 10F) * wind
                        + tune("bail.tp.fling.torso", 16F) * fling);
            } else if (name.equals("head")) {
                bone.rotX += rad(-tune("bail.tp.fling.head", 8F) * fling);
            }
        } else {
            // Plongée des deux bras, buste penché.
            float dip = (float) Math.sin(Math.PI * clamp01(bail / 0.85F));
            if (arm) {
                bone.rotX += rad(-tune("bail.tp.dip.x", 45F) * dip);
                bone.rotY += rad(tune("bail.tp.dip.y", 16F) * dip * in);
            } else if (name.equals("torso")) {
                bone.rotX += rad(tune("bail.tp.dip.torso", 32F) * dip);
            }
        }
    }

    /** Coupe d’épée : bras principal selon la variante, bras secondaire en
     *  opposition atténuée ; le corps, la tête et les jambes suivent la frappe. */
    private void applySwordSwing(PlayerAnimBone bone, boolean isMain, boolean isOff, float side, float amp) {
        Swing s = swing;
        // For example, strikePart 0 gives -1 and twists against the cut during the windup, 0.5
        // gives 0, and 1 gives +1.
        float follow = strikePart() * 2F - 1F; // -1 avant la frappe -> +1 en fin de frappe
        if (isMain) {
            bone.rotX += rad(lerpPhase(s.raiseX(), s.strikeX(), amp));
            // balayage latéral, selon le côté
            bone.rotY += rad(lerpPhase(s.raiseY(), s.strikeY(), amp) * side);
            // vrille du poignet
            bone.rotZ += rad(lerpPhase(s.raiseZ(), s.strikeZ(), amp) * side);
        } else if (isOff) {
            // la main secondaire suit en opposition, atténuée
            bone.rotX += rad(-lerpPhase(s.raiseX(), s.strikeX(), amp) * 0.35F);
            // The off arm uses 35% of the X angle and 40% of the Y angle, negated.
            bone.rotY += rad(-lerpPhase(s.raiseY(), s.strikeY(), amp) * 0.4F * side);
        } else {
            switch (bone.getName()) {
                case "torso" -> {
                    bone.rotY += rad(s.torsoTwist() * follow * side);
                    bone.rotX += rad(s.torsoBend() * strikePart());
                }
                case "body" -> bone.rotY += rad(s.bodyTurn() * follow * side); // la coupe ouvre la hanche
                case "head" -> bone.rotY += rad(s.torsoTwist() * 0.3F * follow * side); // le regard suit la lame
                // The front leg for the player's handedness steps by legStep, and the other moves
                // half that amount the opposite way.
                case "right_leg" -> bone.rotX += rad(s.legStep() * strikePart()
                        * (mainHandRight ? 1F : -0.5F));
                case "left_leg" -> bone.rotX += rad(s.legStep() * strikePart()
                        * (mainHandRight ? -0.5F : 1F));
                default -> { }
            }
        }
    }

    /** 0→1 pendant l’armée, puis 1→0 pendant la frappe. */
    private float swingCurve() {
        // For example, attack 0.19 gives smoothStep(0.5) = 0.5, and attack 0.69 gives 1 -
        // smoothStep(0.5) = 0.5.
        return attack < Style.WINDUP_END
                ? smoothStep(attack / Style.WINDUP_END)
                : 1F - smoothStep((attack - Style.WINDUP_END) / (1F - Style.WINDUP_END));
    }

    /** 0→1 pendant la frappe seulement. */
    private float strikePart() {
        // Stays 0 through the whole windup.
        return attack < Style.WINDUP_END ? 0F
                : smoothStep((attack - Style.WINDUP_END) / (1F - Style.WINDUP_END));
    }

    /** Pose armée levée puis pose de frappe, selon l’avancée. */
    private float lerpPhase(float raise, float strike, float swing) {
        // During the windup the raise pose is scaled by amp. In the strike the pose blends from
        // raise to strike and is scaled by the larger of amp and 60% of strikePart, so it ends
        // near 60% of the strike angle. For example, sword variant 0 at attack 0.69 has strikePart
        // 0.5, base -34 and amp 0.5, which gives -17 degrees.
        float base = attack < Style.WINDUP_END
                ? raise
                : lerp(raise, strike, strikePart());
        return base * (attack < Style.WINDUP_END ? swing : Math.max(swing, strikePart() * 0.6F));
    }

    private static Style styleOf(ItemStack stack) {
        if (stack.isEmpty()) return Style.FIST;
        // Arme à deux mains (tags mod) : geste lourd.
        if (EquipmentItemTags.isTwoHanded(stack)) return Style.HEAVY;
        Item item = stack.getItem();
        if (item instanceof SwordItem) return Style.SWORD;
        if (item instanceof AxeItem) return Style.HEAVY;
        if (item instanceof TridentItem) return Style.THRUST;
        if (item instanceof PickaxeItem
                || item instanceof ShovelItem
                || item instanceof HoeItem) return Style.TOOL;
        // Tir : arc et arbalète ont leur propre pose (visée), jamais de swing.
        if (item instanceof BowItem
                || item instanceof CrossbowItem) return Style.FIST;
        // Autres armes reconnues par tag.
        return EquipmentItemTags.isWeapon(stack) ? Style.SWORD : Style.FIST;
    }

    /** Delta-temps réel entre deux appels, plafonné. */
    private float computeDeltaSeconds() {
        long now = System.nanoTime();
        // The first call returns 0, so no progress comes from an unknown start time.
        if (lastNanos < 0L) {
            lastNanos = now;
            return 0F;
        }
        float dt = (now - lastNanos) / 1_000_000_000.0F;
        lastNanos = now;
        // The cap of 0.25 s stops a stall from jumping an animation ahead; a fist swing advances
        // at most about 66% in one frame.
        return Math.min(dt, 0.25F);
    }

    private static float tune(String key, float def) {
        return ClaudeTune.get(key, def);
    }

    /** Posture d’un swing d’épée (degrés). */
    private record Swing(float raiseX, float strikeX, float raiseY, float strikeY, float raiseZ,
                         float strikeZ, float torsoTwist, float bodyTurn, float torsoBend, float legStep) {
    }

    private static float rad(float degrees) {
        return (float) Math.toRadians(degrees);
    }

    private static float lerp(float from, float to, float t) {
        // t is clamped, so values outside 0 to 1 never extrapolate.
        return from + (to - from) * clamp01(t);
    }

    private static float clamp01(float v) {
        return Math.max(0F, Math.min(1F, v));
    }

    private static float smoothStep(float t) {
        t = clamp01(t);
        // A cubic ease 3t² - 2t³ that is 0 and 1 at the ends and 0.5 at t = 0.5, with flat slopes
        // at both ends.
        return t * t * (3F - 2F * t);
    }
}

/*
 * Client-side state for the altar view: a camera that glides from the player's eyes to a fixed
 * pose beside the altar, a local cubee entity shown on the altar, timed status messages, and
 * particle effects from server packets. open stores the altar position, picks the camera side,
 * turns the player and opens AltarScreen. camera then eases the pose in over 750 ms, and after
 * close it eases back out over 450 ms. onClientTick closes the view once the screen is gone,
 * clears the state when the exit ends, and animates the showcase entity. All state is static, so
 * only one altar view exists at a time.
 */
package com.dornetor.mod.client.cubees;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.entity.CubeeEntity;
import com.dornetor.mod.network.CubeeAltarPackets;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;

import org.joml.Vector3f;

public final class AltarView {

    /**
     * Fixed entity id for the showcase, so removeShowcase can remove it by id.
     */
    private static final int FAKE_ID = -424242;

    /**
     * Camera ease-in and ease-out durations, in milliseconds.
     */
    private static final long IN_MS = 750L;
    private static final long OUT_MS = 450L;

    /**
     * Non-null while the view is open or its exit is running; onClientTick clears it once OUT_MS
     * has passed after close.
     */
    private static BlockPos pos;
    /**
     * Tier and slot count from the last Open packet, read back through playerTier() and
     * equipSlots().
     */
    private static int playerTier = 1;
    private static int equipSlots = 1;
    private static boolean open;
    /**
     * Wall-clock timestamps that drive camera's progress t.
     */
    private static long openAt;
    private static long closeAt;

    /** Pose de départ (capturée au premier frame après l'ouverture). */
    private static Vec3 fromPos;
    private static float fromYaw, fromPitch;

    /**
     * Entity that exists only in the client level; null when nothing is shown.
     */
    private static CubeeEntity showcase;
    /**
     * Degrees in [0, 360), advanced 1.4 per tick; also the starting yaw of a new showcase.
     */
    private static float spin;
    /**
     * Remaining ticks of the drop-in (10) and rise (40) animations, counted down by onClientTick.
     */
    private static int dropTicks;
    private static int riseTicks;

    /**
     * Horizontal distance from the showcase centre to the camera, in blocks.
     */
    private static final double CAM_DIST = 2.9;
    /** Décalage latéral du point visé par rapport au centre du bloc. */
    private static final double AIM_SIDE = 0.85;

    private AltarView() {}

    public static int playerTier() { return playerTier; }
    public static int equipSlots() { return equipSlots; }

    public static void open(CubeeAltarPackets.Open p) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing happens without a player, because the camera side and yaw come from the player's
        // position.
        if (mc.player == null) return;
        pos = p.pos();
        playerTier = p.playerTier();
        equipSlots = p.equipSlots();
        open = true;
        openAt = System.currentTimeMillis();
        fromPos = null; // pose de départ capturée au 1er frame

        // Axe bloc → joueur, puis deux directions à ±50° de cet axe ; on garde
        // celle qui place le joueur le plus sur le côté du regard caméra.
        Vec3 c = Vec3.atBottomCenterOf(pos);
        Vec3 d = new Vec3(mc.player.getX() - c.x, 0, mc.player.getZ() - c.z);
        // If the player stands on the block centre, +Z is used as the axis so that a zero vector
        // is never normalized.
        Vec3 axis = d.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : d.normalize();
        Vec3 chest = mc.player.position().add(0, 1.2, 0);
        Vec3 cc = c.add(0, 1.2, 0);
        faceDir = axis;
        double best = -1e9;
        for (double sgn : new double[]{1, -1}) {
            double a = Math.toRadians(50) * sgn; // écart de 50° de part et d'autre de l'axe
            // Rotates axis by a around Y: with axis (0, 0, 1) and +50° this gives (−sin 50°, 0,
            // cos 50°) ≈ (−0.77, 0, 0.64).
            Vec3 dir = new Vec3(axis.x * Math.cos(a) - axis.z * Math.sin(a), 0,
                    axis.x * Math.sin(a) + axis.z * Math.cos(a));
            Vec3 cam = cc.add(dir.scale(CAM_DIST));
            Vec3 f = cc.subtract(cam).normalize();
            // Signed offset of the player's chest along the perpendicular (−f.z, 0, f.x); the
            // candidate with the largest offset becomes faceDir.
            double side = chest.subtract(cam).dot(new Vec3(-f.z, 0, f.x));
            if (side > best) { best = side; faceDir = dir; }
        }

        // Turns the player to face the block centre, yaw being atan2(−dx, dz), and pitches the
        // view 20° downward.
        float yaw = (float) Math.toDegrees(Math.atan2(-(c.x - mc.player.getX()),
                c.z - mc.player.getZ()));
        mc.player.setYRot(yaw);
        mc.player.setYHeadRot(yaw);
        mc.player.yBodyRot = yaw;
        mc.player.setXRot(20);

        // Remembers the hide-GUI option so that close can restore it.
        hideGuiBefore = mc.options.hideGui;
        mc.options.hideGui = true;

        // The screen is opened last; from now on onClientTick closes the view whenever another
        // screen replaces it.
        mc.setScreen(new AltarScreen());
    }

    private static boolean hideGuiBefore;

    public static void close() {
        // The guard keeps a second call from resetting closeAt and restarting the exit.
        if (!open) return;
        open = false;
        closeAt = System.currentTimeMillis();
        Minecraft.getInstance().options.hideGui = hideGuiBefore;
        removeShowcase();
    }

    public static boolean cameraActive() {
        // True while open and for OUT_MS after close; a null pos means the view has fully ended.
        return pos != null && (open || System.currentTimeMillis() - closeAt < OUT_MS);
    }

    public static Vec3 showcaseCenter() {
        return Vec3.atBottomCenterOf(pos).add(0, 1.2, 0);
    }

    /** Point de pied du cubee montré, un peu sous le centre de la vitrine (y+1.2). */
    private static Vec3 showcaseFeet() {
        return Vec3.atBottomCenterOf(pos).add(0, 0.98, 0);
    }

    /** Direction horizontale centre du bloc → caméra, choisie à l'ouverture. */
    private static Vec3 faceDir;

    /** Abscisse écran où le cubee monté apparaît (partagée avec l'UI). */
    public static int showcaseScreenX(int width, int height) {
        // Example: the camera aims AIM_SIDE to one side of the centre from CAM_DIST away, so the
        // centre lies about atan(0.85 / 2.9) ≈ 16.3° off-axis; at a 70° vertical FOV on 1920×1080,
        // fovH ≈ 102.5° and x ≈ 960 + 0.293 / 1.245 × 960 ≈ 1186.
        double fovV = Math.toRadians(Minecraft.getInstance().options.fov().get());
        double fovH = 2 * Math.atan(Math.tan(fovV / 2) * width / (double) height);
        double ang = Math.atan2(AIM_SIDE, CAM_DIST);
        return (int) Math.round(width / 2.0
                + (Math.tan(ang) / Math.tan(fovH / 2)) * (width / 2.0));
    }

    private static String message = "";
    private static boolean messageOk;
    private static long messageAt;

    public static String message() {
        // A message expires 3500 ms after it was set; after that an empty string is returned.
        return System.currentTimeMillis() - messageAt < 3500L ? message : "";
    }

    public static void setMessage(String m, boolean ok) {
        message = m;
        messageOk = ok;
        messageAt = System.currentTimeMillis();
    }

    public static boolean messageOk() { return messageOk; }

    /**
     * Calcule l'entrée/sortie caméra. {@code rot} reçoit [yaw, pitch] finaux ;
     * renvoie la position caméra interpolée. Même courbe à l'ouverture et à la
     * fermeture, parcourue en sens inverse.
     */
    public static Vec3 camera(Vec3 cur, float yaw, float pitch, float partial, float[] rot) {
        // A null fromPos marks the first frame after open; that frame's pose becomes the start of
        // the glide in and the end of the glide out.
        if (fromPos == null) { // 1er frame d'ouverture : capture le départ
            fromPos = cur;
            fromYaw = yaw;
            fromPitch = pitch;
        }
        // Pose cible : caméra sur faceDir, regard décalé latéralement par rapport au bloc.
        Vec3 c = showcaseCenter();
        // The camera sits CAM_DIST out along faceDir and 0.3 above the showcase centre.
        Vec3 cam = c.add(faceDir.scale(CAM_DIST)).add(0, 0.3, 0);
        Vec3 f = c.subtract(cam).normalize();                    // regard centre bloc
        Vec3 right = new Vec3(-f.z, 0, f.x).normalize();         // vecteur latéral
        Vec3 aim = c.subtract(right.scale(AIM_SIDE));            // point visé décalé
        Vec3 dir = aim.subtract(cam);
        // Minecraft angle convention; pitch is negated because a positive pitch looks down.
        float tYaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
        float tPitch = (float) -Math.toDegrees(Math.atan2(dir.y,
                Math.sqrt(dir.x * dir.x + dir.z * dir.z)));

        long now = System.currentTimeMillis();
        // t : 0 = vue joueur, 1 = caméra montée. Croissant à l'ouverture,
        // décroissant à la fermeture.
        double t = open
                ? Math.min(1, (now - openAt) / (double) IN_MS)
                : 1 - Math.min(1, (now - closeAt) / (double) OUT_MS);
        // Eases both ends: t = 0.5 stays 0.5, while t = 0.25 becomes 0.0625 × 2.5 = 0.15625.
        t = t * t * (3 - 2 * t); // smoothstep
        // wrapDegrees makes the turn take the short way: from 170° to −170° it moves +20°, not
        // −340°.
        rot[0] = fromYaw + Mth.wrapDegrees(tYaw - fromYaw) * (float) t;
        rot[1] = Mth.lerp((float) t, fromPitch, tPitch);
        return fromPos.lerp(cam, t);
    }

    /** Monte le cubee dans la vitrine. */
    public static void show(String cubeeId, String rarity) {
        Minecraft mc = Minecraft.getInstance();
        // Needs a level and an open altar; otherwise the call does nothing.
        if (mc.level == null || pos == null) return;

        // Même cubee déjà monté → on ne le redépose pas : on change seulement sa rareté.
        if (showcase != null && cubeeId.equals(showcase.getModelId())) {
            if (!rarity.equals(showcase.getRarity())) showcase.setRarity(rarity);
            return;
        }

        // Any previous showcase is removed first, so only one entity holds FAKE_ID.
        removeShowcase();
        CubeeEntity e = new CubeeEntity((EntityType) FoxEntities.CUBEE.get(), mc.level);
        e.setModelId(cubeeId);
        e.setRarity(rarity);
        // No gravity, because onClientTick sets the position every tick.
        e.setNoGravity(true);
        e.setId(FAKE_ID);
        Vec3 c = showcaseFeet();
        // Starts at the current spin so the rotation continues without a jump.
        e.moveTo(c.x, c.y, c.z, spin, 0);
        mc.level.addEntity(e);
        showcase = e;
        dropTicks = 10; // descente d'apparition

        // Nuage d'apparition
        for (int i = 0; i < 14; i++) {
            mc.level.addParticle(ParticleTypes.CLOUD,
                    c.x + (Math.random() - .5) * 0.8, c.y + Math.random() * 0.6,
                    c.z + (Math.random() - .5) * 0.8, 0, 0.02, 0);
        }
    }

    private static void removeShowcase() {
        Minecraft mc = Minecraft.getInstance();
        if (showcase != null && mc.level != null) {
            // Removed through the fixed id rather than through the entity reference.
            mc.level.removeEntity(FAKE_ID, Entity.RemovalReason.DISCARDED);
        }
        showcase = null;
    }

    /** Tick overlay : synchro écran, lévitation/rotation du cubee, particules. */
    public static void onClientTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (pos == null) return;
        // Leaving AltarScreen by any route closes the view.
        if (open && !(mc.screen instanceof AltarScreen)) close();

        // Exit finished: clearing pos makes cameraActive false, and clearing fromPos lets the next
        // open capture a fresh start pose.
        if (!open && System.currentTimeMillis() - closeAt >= OUT_MS) {
            pos = null;
            fromPos = null;
            return;
        }
        if (showcase == null) return;

        spin = (spin + 1.4f) % 360;
        // Bob stays between 0 and 0.1 blocks, with a period of 2π / 0.12 ≈ 52 ticks.
        double bob = 0.05 + Math.sin(mc.level.getGameTime() * 0.12) * 0.05;
        // Descente : part de plus haut et ralentit en arrivant.
        double drop = dropTicks > 0
                ? 0.9 * (dropTicks / 10.0) * (dropTicks / 10.0) : 0;
        // Montée : s'élève puis redescend pendant l'amélioration.
        double rise = riseTicks > 0
                ? Math.sin(Math.PI * (40 - riseTicks) / 40.0) * 0.7 : 0;
        // Offsets use the counts before they are decremented: drop is 0.9 at dropTicks 10 and
        // 0.009 at 1; rise peaks at 0.7 when riseTicks is 20.
        if (dropTicks > 0) dropTicks--;
        if (riseTicks > 0) riseTicks--;

        Vec3 c = showcaseFeet();
        // Stores the previous position and rotation, so rendering interpolates between ticks
        // instead of jumping.
        showcase.setOldPosAndRot();
        showcase.setPos(c.x, c.y + bob + drop + rise, c.z);
        showcase.setYRot(spin);
        showcase.yBodyRot = showcase.yHeadRot = spin;

        if (riseTicks > 0 && riseTicks % 2 == 0) { // filet de particules pendant la montée
            mc.level.addParticle(ParticleTypes.END_ROD,
                    c.x + (Math.random() - .5) * 0.5, c.y - 0.2,
                    c.z + (Math.random() - .5) * 0.5, 0, 0.18, 0);
        }
    }

    /** Retire le viewmodel pendant que la caméra est montée. */
    public static void onRenderHand(RenderHandEvent e) {
        if (cameraActive()) e.setCanceled(true);
    }

    // Effets reçus via CubeeAltarPackets.Fx

    public static void fx(CubeeAltarPackets.Fx p) {
        // Every Fx packet updates the message, even when there is no level or altar.
        message = p.message();
        messageOk = p.ok();
        messageAt = System.currentTimeMillis();

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || pos == null) return;
        Vec3 c = showcaseCenter();
        RandomSource rnd = mc.level.random;
        // On failure only smoke is shown and kind is ignored.
        if (!p.ok()) {
            for (int i = 0; i < 10; i++) {
                mc.level.addParticle(ParticleTypes.SMOKE,
                        c.x + rnd.nextGaussian() * 0.2, c.y + 0.3,
                        c.z + rnd.nextGaussian() * 0.2, 0, 0.03, 0);
            }
            return;
        }
        switch (p.kind()) {
            case "inscribe" -> {
                for (int i = 0; i < 70; i++) {
                    mc.level.addParticle(ParticleTypes.ENCHANT,
                            c.x, c.y + 0.2, c.z,
                            rnd.nextGaussian() * 1.4, rnd.nextGaussian() * 0.8 + 0.4,
                            rnd.nextGaussian() * 1.4);
                }
                for (int i = 0; i < 24; i++) {
                    // 24 evenly spaced points on a circle of radius 0.7 around the centre.
                    double a = i * Math.PI * 2 / 24;
                    mc.level.addParticle(ParticleTypes.END_ROD,
                            c.x + Math.cos(a) * 0.7, c.y, c.z + Math.sin(a) * 0.7, 0, 0.02, 0);
                }
            }
            case "upgrade" -> {
                riseTicks = 40; // envol du cubee
                // Splits the 0xRRGGBB tier colour into 0–1 channels: 0xFF8000 gives (1.0, 0.502,
                // 0.0).
                int col = AltarScreen.tierColor(AltarScreen.currentRarity());
                DustParticleOptions dust = new DustParticleOptions(
                        new Vector3f(((col >> 16) & 0xFF) / 255f,
                                ((col >> 8) & 0xFF) / 255f, (col & 0xFF) / 255f), 1.6f);
                for (int i = 0; i < 48; i++) { // anneau de poussière à la couleur du tier
                    double a = i * Math.PI * 2 / 48;
                    // Ring of radius 0.9 at four heights, cycling with i: 1.2, 0.8, 0.4 and 0
                    // blocks below the centre.
                    mc.level.addParticle(dust, c.x + Math.cos(a) * 0.9,
                            c.y - 1.2 + (i % 4) * 0.4, c.z + Math.sin(a) * 0.9, 0, 0.05, 0);
                }
                for (int i = 0; i < 40; i++) {
                    mc.level.addParticle(ParticleTypes.TOTEM_OF_UNDYING,
                            c.x, c.y + 0.4, c.z,
                            rnd.nextGaussian() * 0.35, rnd.nextDouble() * 0.5,
                            rnd.nextGaussian() * 0.35);
                }
            }
            default -> { // autre succès
                for (int i = 0; i < 16; i++) {
                    mc.level.addParticle(ParticleTypes.HAPPY_VILLAGER,
                            c.x + rnd.nextGaussian() * 0.4,
                            c.y + rnd.nextDouble() * 0.6,
                            c.z + rnd.nextGaussian() * 0.4, 0, 0, 0);
                }
            }
        }
    }
}

/*
 * Camera that leaves the player's eyes for a pose beside the container being opened, so the box
 * shows in the lower left of the screen, under the container grid. openOnTarget takes the block
 * under the crosshair when the screen opens; camera then eases the pose in over 600 ms, and after
 * close it eases back out over 400 ms, the same curve run backward. All state is static: only one
 * container view exists at a time.
 */
package com.dornetor.mod.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Caméra orbitale autour de la boîte ouverte (utilisée par {@code CameraMixin}). */
public final class ContainerCamera {

    private static final long IN_MS = 600L;
    private static final long OUT_MS = 400L;
    /** Distance horizontale boîte → caméra, et hauteur de la caméra au-dessus du centre (blocs). */
    private static final double CAM_DIST = 2.4;
    private static final double CAM_UP = 1.1;
    /**
     * Where the camera looks, relative to the box centre: to its side and above it, so the box
     * sits low and to the left of the screen centre.
     */
    private static final double AIM_SIDE = 0.9;
    private static final double AIM_UP = 0.45;

    /** Non-null while the view is open or its exit is running. */
    private static BlockPos target;
    private static boolean open;
    private static long openAt;
    private static long closeAt;
    /** Horizontal direction box → camera, chosen at opening: toward the player. */
    private static Vec3 faceDir;
    /** Pose de départ (capturée au premier frame après l'ouverture). */
    private static Vec3 fromPos;
    private static float fromYaw, fromPitch;

    private ContainerCamera() {}

    /** Ouvre la vue sur le bloc visé ; sans bloc visé, rien ne change. */
    public static void openOnTarget() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !(mc.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK) return;
        target = hit.getBlockPos();
        Vec3 c = Vec3.atCenterOf(target);
        Vec3 d = new Vec3(mc.player.getX() - c.x, 0, mc.player.getZ() - c.z);
        // A player standing right on the box's axis gets the camera on its north side.
        faceDir = d.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, -1) : d.normalize();
        open = true;
        openAt = System.currentTimeMillis();
        fromPos = null;
    }

    /** La vue est ouverte (l'écran range sa grille sous le titre). */
    public static boolean active() {
        return open && target != null;
    }

    public static void close() {
        if (!open) return;
        open = false;
        closeAt = System.currentTimeMillis();
    }

    /** La caméra est déplacée : vue ouverte, ou sortie encore en cours. */
    public static boolean cameraActive() {
        if (target == null) return false;
        if (!open && System.currentTimeMillis() - closeAt >= OUT_MS) {
            // Exit finished: the next opening captures a fresh start pose.
            target = null;
            fromPos = null;
            return false;
        }
        return true;
    }

    /**
     * Pose interpolée entre la vue du joueur et la vue de la boîte. {@code rot} reçoit
     * [yaw, pitch] ; renvoie la position de la caméra.
     */
    public static Vec3 camera(Vec3 cur, float yaw, float pitch, float[] rot) {
        if (fromPos == null) {
            fromPos = cur;
            fromYaw = yaw;
            fromPitch = pitch;
        }
        Vec3 c = Vec3.atCenterOf(target);
        Vec3 cam = c.add(faceDir.scale(CAM_DIST)).add(0, CAM_UP, 0);
        Vec3 f = c.subtract(cam).normalize();
        Vec3 right = new Vec3(-f.z, 0, f.x).normalize();
        // Looking to the right of and above the box puts the box low on the left of the view.
        Vec3 aim = c.add(right.scale(AIM_SIDE)).add(0, AIM_UP, 0);
        Vec3 dir = aim.subtract(cam);
        float tYaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
        float tPitch = (float) -Math.toDegrees(Math.atan2(dir.y, Math.sqrt(dir.x * dir.x + dir.z * dir.z)));

        long now = System.currentTimeMillis();
        double t = open
                ? Math.min(1, (now - openAt) / (double) IN_MS)
                : 1 - Math.min(1, (now - closeAt) / (double) OUT_MS);
        t = t * t * (3 - 2 * t); // smoothstep
        rot[0] = fromYaw + Mth.wrapDegrees(tYaw - fromYaw) * (float) t;
        rot[1] = Mth.lerp((float) t, fromPitch, tPitch);
        return fromPos.lerp(cam, t);
    }
}

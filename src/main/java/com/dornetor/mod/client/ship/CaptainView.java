/*
 * Runs an orbiting ship camera for the player steering a ShipEntity. onTick reads the view key: at
 * the helm it toggles the view and sets up the orbit, elsewhere it hands the key to the RPG
 * camera. turn feeds mouse movement into the static orbit angles, and position combines those
 * angles, the ship's interpolated pose, a cached centre of its blocks and a smoothed distance into
 * the camera point. While active, the first-person hand is hidden, and a clashing key binding is
 * cleared once.
 */
package com.dornetor.mod.client.ship;

import com.dornetor.mod.client.camera.RpgCameraHandler;
import com.dornetor.mod.ship.ShipEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Captain's third person: from the helm, the camera orbits the whole ship
 * from behind/above and the MOUSE looks around it.
 */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class CaptainView {
    private CaptainView() {}

    /**
     * Toggle set by the view key; onTick clears it whenever the player is not at the helm, and
     * active also requires the helm.
     */
    private static boolean on;

    /** Ship the cached center belongs to. */
    private static ShipEntity centerOf;

    /** Pivot (middle of the ship's blocks) and smoothed distance. */
    private static Vec3 center = Vec3.ZERO;
    /**
     * Zero means the view just started; position then begins at 3 and eases outward.
     */
    private static float dist;

    /** Orbit angles around the pivot (the MOUSE looks around the ship). */
    private static float camYaw, camPitch;

    /** Whether the key conflict with the voice mod was already resolved. */
    private static boolean freedKey;

    /** Orbit the camera around the pivot (pitch 0 = level, >0 = above). */
    public static void turn(final double dYaw, final double dPitch) {
        // 0.15° per mouse unit; yaw is unbounded while pitch is held to -25..80, so 100 units up
        // from 70 stops at 80.
        camYaw += (float) dYaw * 0.15f;
        camPitch = net.minecraft.util.Mth.clamp(camPitch + (float) dPitch * 0.15f, -25f, 80f);
    }

    public static float yaw() { return camYaw; }
    public static float pitch() { return camPitch; }

    public static ShipEntity helmShip() {
        final LocalPlayer p = Minecraft.getInstance().player;
        // Passengers who are not the controlling passenger get null, so the view belongs only to
        // the one steering.
        return p != null && p.getVehicle() instanceof ShipEntity s && s.getControllingPassenger() == p ? s : null;
    }

    public static boolean active() { return on && helmShip() != null; }

    /** Captain's third person: we hide OUR arm and hand (1st person). */
    @SubscribeEvent
    public static void onRenderHand(final net.neoforged.neoforge.client.event.RenderHandEvent e) {
        if (active()) e.setCanceled(true);
    }

    /**
     * Unbinds the voice mod's "key.hide_icons" mapping (SimpleVoiceChat)
     * when it shares our captain-view key, and saves the options.
     * Runs once.
     */
    private static void freeVoiceChatKey() {
        // The flag is set first so the scan runs once whether or not anything was unbound. same()
        // compares the bound keys; after unbinding, resetMapping rebuilds the key lookup and save
        // writes the options so the change persists.
        freedKey = true;
        final Minecraft mc = Minecraft.getInstance();
        boolean changed = false;
        for (final net.minecraft.client.KeyMapping km : mc.options.keyMappings) {
            if (km != com.dornetor.mod.client.KeyBindings.CAPTAIN_VIEW
                    && km.getName().equals("key.hide_icons")
                    && km.same(com.dornetor.mod.client.KeyBindings.CAPTAIN_VIEW)) {
                km.setKey(com.mojang.blaze3d.platform.InputConstants.UNKNOWN);
                changed = true;
            }
        }
        if (changed) {
            net.minecraft.client.KeyMapping.resetMapping();
            mc.options.save();
        }
    }

    @SubscribeEvent
    public static void onTick(final net.neoforged.neoforge.client.event.ClientTickEvent.Post e) {
        // once the player exists, free our key from the voice mod
        if (!freedKey && net.minecraft.client.Minecraft.getInstance().player != null) {
            freeVoiceChatKey();
        }
        final ShipEntity s = helmShip();
        // Every press queued since the last tick is handled, each one toggling.
        while (com.dornetor.mod.client.KeyBindings.CAPTAIN_VIEW.consumeClick()) {
            // Away from the helm the press goes to the RPG camera and our view is forced off.
            if (s == null) {
                // not at the helm: this key toggles the RPG camera instead
                on = false;
                RpgCameraHandler.toggle();
                continue;
            }
            on = !on;
            // Turning our view on disables the RPG camera so the two never run together; dist is
            // reset either way so the next start eases out from 3 again.
            if (on) RpgCameraHandler.disable();
            dist = 0;
            if (on) {
                // start the orbit from the player's current heading
                final net.minecraft.client.player.LocalPlayer p =
                        net.minecraft.client.Minecraft.getInstance().player;
                // The orbit starts on the player's heading, 25° above level.
                camYaw = p.getYRot();
                camPitch = 25f;
                // align the player with the ship
                p.setYRot(s.getYRot());
                // Previous-tick rotations are set too, so the frame's interpolation does not sweep
                // from the old heading; the player ends up level and facing the ship's yaw.
                p.yRotO = p.getYRot();
                p.setYHeadRot(s.getYRot());
                p.yHeadRotO = p.getYHeadRot();
                p.setXRot(0f);
                p.xRotO = 0f;
            }
            net.minecraft.client.Minecraft.getInstance().player.displayClientMessage(
                    net.minecraft.network.chat.Component.literal(on
                            ? "§6Vue capitaine §7— la souris tourne autour du navire, "
                                + com.dornetor.mod.client.KeyBindings.CAPTAIN_VIEW
                                .getTranslatedKeyMessage().getString() + " pour revenir"
                            : "§7Vue normale"), true);
        }
        // Leaving the helm drops the view even without a key press.
        if (s == null) on = false;
    }

    /** Middle of the ship's blocks (height capped at 3); recomputed if the ship changes. */
    private static Vec3 center(final ShipEntity s) {
        // Recomputed only when a different ship entity is passed; blocks added to the same ship
        // keep the cached centre.
        if (centerOf != s) {
            double x = 0, z = 0, y = 0;
            int n = 0;
            for (final net.minecraft.core.BlockPos p : s.blocks().keySet()) {
                x += p.getX();
                z += p.getZ();
                // y starts at 0 and takes the highest block y capped at 3, so it stays in 0..3:
                // blocks at y 0, 2 and 5 give 3.
                y = Math.max(y, Math.min(p.getY(), 3)); // capped height: we stay around the deck
                n++;
            }
            // An empty block map gives the origin instead of dividing by zero.
            center = n == 0 ? Vec3.ZERO : new Vec3(x / n, y, z / n);
            centerOf = s;
        }
        return center;
    }

    /** Position of OUR camera, orbiting the whole ship around the pivot. */
    public static Vec3 position(final float pt, final float yRot, final float xRot) {
        final ShipEntity s = helmShip();
        if (s == null) return null;
        final Vec3 c = center(s);
        // the pivot follows the ship (interpolated: no jitter or teleport effect)
        final double sx = net.minecraft.util.Mth.lerp(pt, s.xo, s.getX());
        final double sy = net.minecraft.util.Mth.lerp(pt, s.yo, s.getY());
        final double sz = net.minecraft.util.Mth.lerp(pt, s.zo, s.getZ());
        // the pivot turns with the ship's yaw
        final float syaw = net.minecraft.util.Mth.rotLerp(pt, s.yRotO, s.getYRot());
        // The pivot is taken 1.5 above the centre in ship space and converted with the
        // interpolated position and yaw.
        final Vec3 mid = ShipEntity.toWorld(sx, sy, sz, syaw,
                c.x, c.y + 1.5, c.z);
        // The target distance grows with the ship: radius 8 gives 17; each call closes 8% of the
        // gap.
        final float target = s.radius() * 1.25f + 7f;
        dist = dist <= 0 ? 3f : dist + (target - dist) * 0.08f; // smooth approach
        // the mouse orbits: we move AWAY from the pivot along the look direction
        final Vec3 look = Vec3.directionFromRotation(xRot, yRot);
        // Stepping back from the pivot opposite the look direction keeps the pivot in front of the
        // camera.
        final Vec3 pos = mid.subtract(look.scale(dist));
        final double floor = sy + 1.2; // keep us above the deck
        // Only the height is clamped, to 1.2 above the ship's interpolated y.
        return pos.y < floor ? new Vec3(pos.x, floor, pos.z) : pos;
    }
}

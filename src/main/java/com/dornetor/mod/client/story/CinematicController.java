package com.dornetor.mod.client.story;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

/**
 * Cinématique scénarisée côté client. Une caméra locale (ArmorStand invisible) suit une
 * trajectoire en plusieurs phases : survol depuis le point de départ, recul large, puis approche
 * du sujet ; ou, en mode orbit, un tour autour du sujet. L'interface est masquée (hideGui) et le
 * joueur local n'est pas rendu pendant la cinématique. Timing par l'horloge murale.
 *
 * Écran superposé : bandes noires, titre + sous-titre, texte de dialogue avec intervenant,
 * fondu de sortie.
 */
public final class CinematicController {

    /**
     * Length in seconds of the closing fade to black; the screen uses 450 ms for the same fade and
     * stop() waits at least that long.
     */
    private static final float FADE = 0.45F;
    /**
     * A non-null camera is the single flag for "cinematic running": active(), the render hooks and
     * the screen all test it, and stop() clears it first.
     */
    private static ArmorStand camera;
    private static long startMs;
    private static float duration;
    private static Vec3 origin, target, dir;
    private static float originYaw, originPitch;
    private static String title = "", subtitle = "", text = "", speaker = "";
    /**
     * -1 means the closing fade has not begun; it is set once when progress reaches 1 and then
     * only read against the wall clock.
     */
    private static long endingSince = -1;
    /**
     * hideGui as it was before play(), put back by stop() so the player's own setting survives the
     * cinematic.
     */
    private static boolean prevHideGui;

    private CinematicController() {
    }

    public static boolean active() {
        return camera != null;
    }

    /**
     * Cible de la cinématique en cours, ou null hors cinématique.
     */
    public static Vec3 target() {
        return active() ? target : null;
    }

    /**
     * Lance la cinématique décrite par {@code o}. Ignorée hors monde ou si une cinématique est
     * déjà en cours.
     */
    public static void play(JsonObject o) {
        var mc = Minecraft.getInstance();
        // A second play() while one is running is ignored instead of restarting, so prevHideGui is
        // never overwritten with the forced true value.
        if (mc.level == null || mc.player == null || active()) return;
        JsonArray t = o.getAsJsonArray("target");
        JsonArray or = o.has("origin") ? o.getAsJsonArray("origin") : null;
        target = new Vec3(t.get(0).getAsDouble(), t.get(1).getAsDouble(), t.get(2).getAsDouble());
        // Without an origin array, the flight starts from the player's current eyes and view; with
        // one, it must hold five numbers: x, y, z, yaw, pitch.
        origin = or != null ? new Vec3(or.get(0).getAsDouble(), or.get(1).getAsDouble(), or.get(2).getAsDouble())
                : mc.player.getEyePosition();
        originYaw = or != null ? or.get(3).getAsFloat() : mc.player.getYRot();
        originPitch = or != null ? or.get(4).getAsFloat() : mc.player.getXRot();
        Vec3 flat = new Vec3(target.x - origin.x, 0, target.z - origin.z);
        // When origin and target nearly share x and z (squared flat distance under 1e-4),
        // normalizing would divide by about zero, so +X is used as the heading.
        dir = flat.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : flat.normalize();
        duration = o.has("duration") ? o.get("duration").getAsFloat() : 8f;
        title = str(o, "title");
        subtitle = str(o, "subtitle");
        text = str(o, "text");
        speaker = str(o, "speaker");
        // orbit : rayon, hauteur et balayage lus du JSON ; angle de départ déduit par défaut du
        // point de départ
        orbit = "orbit".equals(str(o, "mode"));
        orbitRadius = num(o, "radius", 12);
        orbitHeight = num(o, "height", 6);
        orbitSweep = Math.toRadians(num(o, "sweep", 200));
        orbitLook = num(o, "lookHeight", 1.5);
        orbitStartAngle = o.has("startAngle")
                ? Math.toRadians(num(o, "startAngle", 0))
                : Math.atan2(origin.z - target.z, origin.x - target.x);

        float eye = mc.player.getEyeHeight();
        camera = new ArmorStand(EntityType.ARMOR_STAND, mc.level) {
            @Override
            public EntityDimensions getDefaultDimensions(Pose p) {
                // The stand's eye height is set to the player's so place() can put the eye exactly
                // on a point; the hitbox is at least 1 block tall and always above the eye.
                return EntityDimensions.fixed(0.5f, Math.max(eye + 0.1f, 1.0f)).withEyeHeight(eye);
            }
        };
        camera.refreshDimensions();
        camera.setInvisible(true);
        camera.setNoGravity(true);
        // place() reads camera.getEyeHeight(), so it can only run after refreshDimensions() has
        // applied the custom size.
        place(origin, originYaw, originPitch);
        startMs = System.currentTimeMillis();
        endingSince = -1;
        prevHideGui = mc.options.hideGui;
        mc.options.hideGui = true;
        // hideGui is saved before the camera switch and the screen open, so stop() always has a
        // value to restore.
        mc.setCameraEntity(camera);
        mc.setScreen(new CinematicScreen());
    }

    // orbite
    private static boolean orbit;
    private static double orbitRadius, orbitHeight, orbitSweep, orbitStartAngle, orbitLook;

    private static double num(JsonObject o, String k, double def) {
        try {
            // Missing, null or non-numeric keys all give the default instead of throwing, so one
            // bad field cannot abort play().
            return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : def;
        } catch (Exception e) {
            return def;
        }
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    /**
     * Setting the old position and rotation to match the new ones stops the renderer interpolating
     * from the last frame, which would make each jump stutter.
     */
    private static void place(Vec3 eye, float yaw, float pitch) {
        double eyeY = camera.getEyeHeight();
        camera.setPos(eye.x, eye.y - eyeY, eye.z);
        camera.xo = camera.xOld = eye.x;
        camera.yo = camera.yOld = eye.y - eyeY;
        camera.zo = camera.zOld = eye.z;
        camera.setYRot(yaw);
        camera.setXRot(pitch);
        camera.yRotO = yaw;
        camera.xRotO = pitch;
        camera.setYHeadRot(yaw);
        camera.yHeadRotO = yaw;
    }

    private static float progress() {
        // Example: 4 s into an 8 s cinematic gives 0.5; skip() moves startMs back so this returns
        // 1 right away.
        return Mth.clamp((System.currentTimeMillis() - startMs) / (duration * 1000f), 0f, 1f);
    }

    // ========== rendu ==========

    public static void onRenderFrame(RenderFrameEvent.Pre event) {
        if (!active()) return;
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            stop();
            return;
        }
        // Other code can take the camera entity during playback, so it is taken back every frame.
        if (mc.getCameraEntity() != camera) mc.setCameraEntity(camera);
        float p = progress();
        float yaw, pitch;
        Vec3 pos;
        Vec3 lookAt = target;
        float yawAmt = 0.30f;
        if (orbit) {
            // orbitage : on rejoint le cercle depuis la position de départ, puis on tourne
            // autour du sujet
            Vec3 center = target.add(0, orbitHeight, 0);
            Vec3 startPos = center.add(Math.cos(orbitStartAngle) * orbitRadius, 0,
                    Math.sin(orbitStartAngle) * orbitRadius);
            // The first 18 % flies from origin onto the circle; the remaining 82 % spans the full
            // sweep, so both legs meet at startPos with no jump.
            if (p < 0.18f) {
                pos = lerp(origin, startPos, smooth(p / 0.18f));
            } else {
                double a = orbitStartAngle + orbitSweep * smooth((p - 0.18f) / 0.82f);
                pos = center.add(Math.cos(a) * orbitRadius, 0, Math.sin(a) * orbitRadius);
            }
            lookAt = target.add(0, orbitLook, 0);
            yawAmt = 0.18f;
        } else {
            // trajectoire pleine longueur : survol → recul large → approche. Ne dépasse
            // jamais le sujet (on reste du côté du point de départ).
            Vec3 highLead = origin.add(dir.scale(-3)).add(0, 11, 0);     // départ : 11 bl
            Vec3 pullback = target.subtract(dir.scale(34)).add(0, 21, 0); // large : 34 bl
            Vec3 close = target.subtract(dir.scale(22)).add(0, 13, 0);    // serré : 22 bl
            // Phases split 22 % / 40 % / 38 %; each divides by its own width so smooth() gets 0 to
            // 1 within the phase.
            if (p < 0.22f) {
                pos = lerp(origin, highLead, smooth(p / 0.22f));
            } else if (p < 0.62f) {
                pos = lerp(highLead, pullback, smooth((p - 0.22f) / 0.40f));
            } else {
                pos = lerp(pullback, close, smooth((p - 0.62f) / 0.38f));
            }
        }
        // orientation : tourne en douceur du regard de départ vers le sujet
        Vec3 startLook = origin.add(Vec3.directionFromRotation(originPitch, originYaw).scale(8));
        // The gaze turns from 8 blocks ahead of the starting view to the subject over the first
        // yawAmt of progress: 30 %, or 18 % in orbit.
        Vec3 look = lerp(startLook, lookAt, smooth(Math.min(1f, p / yawAmt)));
        Vec3 lookDir = look.subtract(pos);
        // Minecraft's yaw is 0 toward +Z and grows toward -X, hence atan2(-x, z); pitch is
        // positive when looking down, hence the minus.
        yaw = (float) Math.toDegrees(Math.atan2(-lookDir.x, lookDir.z));
        pitch = (float) -Math.toDegrees(Math.atan2(lookDir.y, Math.sqrt(lookDir.x * lookDir.x + lookDir.z * lookDir.z)));
        place(pos, yaw, pitch);
        // fin : fondu noir, puis on rend le contrôle dès que le joueur est revenu près du point
        // de départ (au moins 450 ms de fondu), au plus tard après 2,5 s.
        if (p >= 1f && endingSince < 0) endingSince = System.currentTimeMillis();
        if (endingSince > 0) {
            // Returned means the player's eyes are within 3 blocks (9 squared) of origin.
            boolean returned = mc.player.getEyePosition().distanceToSqr(origin) < 9.0;
            long since = System.currentTimeMillis() - endingSince;
            // Ending waits for at least 450 ms of fade when the player is back, and gives up after
            // 2.5 s whatever the player's position.
            if ((returned && since > 450) || since > 2500) stop();
        }
    }

    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        // Hides only the local player while the camera is away from them.
        if (active() && event.getEntity() == Minecraft.getInstance().player) event.setCanceled(true);
    }

    public static void skip() {
        // Once the ending has begun, a skip has no further effect, so the fade timing is not
        // reset.
        if (active() && endingSince < 0) startMs = System.currentTimeMillis() - (long) (duration * 1000);
    }

    private static void stop() {
        var mc = Minecraft.getInstance();
        // camera is cleared first so that removed(), called by setScreen(null) below, sees
        // active() false and does not call stop() again.
        camera = null;
        if (mc.player != null) mc.setCameraEntity(mc.player);
        mc.options.hideGui = prevHideGui;
        if (mc.screen instanceof CinematicScreen) mc.setScreen(null);
    }

    private static Vec3 lerp(Vec3 a, Vec3 b, float t) {
        return new Vec3(Mth.lerp(t, a.x, b.x), Mth.lerp(t, a.y, b.y), Mth.lerp(t, a.z, b.z));
    }

    private static float smooth(float t) {
        t = Mth.clamp(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    // ========== overlay d'écran (bandes + textes) ==========

    public static final class CinematicScreen extends Screen {
        private float lastFade;

        CinematicScreen() {
            super(Component.literal("Cinématique"));
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }

        @Override
        public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        }

        @Override
        public boolean keyPressed(int key, int scan, int mods) {
            if (key == 256 || key == 32) skip(); // Échap / Espace
            // Every key is swallowed so no game controls act during the cinematic; only Escape
            // (256) and Space (32) skip.
            return true;
        }

        @Override
        public void onClose() {
            // Escape closes the screen via onClose in vanilla; overriding it turns the close into
            // a skip and the screen stays open.
            skip();
        }

        @Override
        public void removed() {
            // Covers the screen being replaced by something else: the cinematic ends so the camera
            // and hideGui are restored.
            if (active()) stop();
        }

        @Override
        public void render(GuiGraphics g, int mx, int my, float pt) {
            Font f = font;
            float p = progress();
            long now = System.currentTimeMillis();
            // bandes noires qui montent (≈11 % de hauteur chacune), apparaissent en début
            float bandIn = Mth.clamp((now - startMs) / 500f, 0f, 1f);
            int bh = Math.round(height * 0.11f * bandIn);
            g.fill(0, 0, width, bh, 0xFF000000);
            g.fill(0, height - bh, width, height, 0xFF000000);

            // titre : monte en opacité après le survol, persiste, s'atténue vers la fin
            float titleIn = Mth.clamp((p - 0.45f) / 0.12f, 0f, 1f);
            // The +0.2 lets the title fade only to 20 % at the last frame; it reaches 1 once p <=
            // 0.936.
            float titleOut = Mth.clamp((1f - p) / 0.08f + 0.2f, 0f, 1f);
            float ta = titleIn * titleOut;
            if (!CinematicController.title.isBlank() && ta > 0.02f) {
                // Alpha 0–255 goes into the top byte of an ARGB colour; the low 24 bits are the
                // RGB.
                int a = Math.round(ta * 255);
                g.pose().pushPose();
                g.pose().translate(width / 2f, height * 0.30f, 0);
                g.pose().scale(2.4f, 2.4f, 1f);
                g.drawCenteredString(f, CinematicController.title, 0, 0, (a << 24) | 0xFFD98A);
                g.pose().popPose();
                // filet
                int lw = Math.round(Math.min(width * 0.35f, f.width(CinematicController.title) * 2.4f + 40) * ta);
                g.fill(width / 2 - lw / 2, (int) (height * 0.30f) + 26, width / 2 + lw / 2,
                        (int) (height * 0.30f) + 27, (a << 24) | 0xF5BF7A);
                if (!subtitle.isBlank()) {
                    g.drawCenteredString(f, subtitle, width / 2, (int) (height * 0.30f) + 33, (a << 24) | 0xE6E9EF);
                }
            }

            // dialogue : apparaît dès le début, s'efface juste avant la fin
            float txtIn = Mth.clamp(p / 0.08f, 0f, 1f);
            // The dialogue fades out by p = 0.97, before the full-screen fade ends at 1.
            float txtOut = Mth.clamp((0.97f - p) / 0.08f, 0f, 1f);
            float txa = txtIn * txtOut;
            if (!text.isBlank() && txa > 0.02f) {
                int a = Math.round(txa * 255);
                java.util.List<FormattedCharSequence> lines = f.split(Component.literal(text), Math.round(width * 0.6f));
                // Lines are 11 px and the speaker line 12 px; the block is centered vertically in
                // the bottom band, but never closer than 4 px to its top edge.
                int by = height - bh + Math.max(4, (bh - lines.size() * 11 - (speaker.isBlank() ? 0 : 12)) / 2);
                if (!speaker.isBlank()) {
                    g.drawCenteredString(f, speaker, width / 2, by, (a << 24) | 0xFFD98A);
                    by += 12;
                }
                for (FormattedCharSequence l : lines) {
                    g.drawCenteredString(f, l, width / 2, by, (a << 24) | 0xE6E9EF);
                    by += 11;
                }
            }

            // hint skip, discret, en haut à droite (en bas si les bandes sont trop fines)
            String skipHint = "Échap : passer";
            // Bands under 15 px are too thin to hold the hint, so it moves to the bottom of the
            // screen.
            g.drawString(f, skipHint, width - f.width(skipHint) - 8, bh > 14 ? 5 : height - 12, 0x60FFFFFF, false);

            // fondu noir de sortie
            if (endingSince > 0) {
                float fade = Mth.clamp(lastFade + (1f - lastFade) * (now - endingSince) / 450f, 0f, 1f);
                // Only alpha is set, which gives black; the ending fade continues from the level
                // the fade before it had reached.
                g.fill(0, 0, width, height, Math.round(fade * 255) << 24);
            } else if (p > 0.94f) {
                // fondu de fin avant la prise de contrôle (6 derniers pourcents)
                float fade = (p - 0.94f) / 0.06f;
                lastFade = Mth.clamp(fade, 0f, 1f);
                g.fill(0, 0, width, height, Math.round(lastFade * 255) << 24);
            }
        }
    }
}

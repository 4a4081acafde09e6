/*
 * Draws a two-panel holographic pause menu in world space while a FoxPauseScreen is open, and maps
 * the real window's mouse onto those panels. open() stores the entries and start time, and mouse()
 * receives the cursor from the caller. On each AFTER_PARTICLES stage, possibly deferred through
 * HoloLate, the render captures the camera basis and projection terms, rebuilds both panel frames,
 * resolves the hovered element and draws both panels. hovered() and musicAt() reuse the vectors,
 * projection terms and frames cached by the last render, so they give results only after a frame
 * was drawn; close() clears the frames until the next render.
 */
package com.dornetor.mod.client.screen;

import com.dornetor.mod.client.ElvaniaSettings;
import com.dornetor.mod.client.mining.HoloDraw;
import com.dornetor.mod.client.render.HoloLate;
import com.dornetor.mod.client.story.editor.EditorForm;
import com.dornetor.mod.mining.HoloPanel;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Menu Échap en hologramme 3D — deux pans flottant devant le joueur (menu à
 * gauche, réglages à droite). Les boutons se visent avec la souris de la vraie
 * fenêtre, projetée dans la vue du joueur. Rendu via {@link HoloDraw} /
 * {@link HoloLate}.
 */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class HoloPauseMenu {

    /**
     * Panel size in panel units; draw() scales by 0.01, so 150 x 228 units become the 1.5 x 2.28
     * world-unit frame built in frame().
     */
    public static final int W = 150;
    public static final int H = 228;

    /**
     * Button layout shared by hovered() and menu(), which must walk it identically: buttons start
     * at Y0 and advance by PITCH, plus SECTION before a new section that is not the first.
     * Example: entries 0, 1, 2 with entry 2 opening a section sit at y 34, 51 and 74.
     */
    private static final int BTN_X = 12, BTN_W = 126, BTN_H = 14, PITCH = 17, SECTION = 6, Y0 = 34;
    // Distance et décalage des pans, ajustés selon le FOV.
    private static final double DIST = 1.9, SIDE = 1.32, EDGE = 0.9, TURN = 0.08;

    /** Une entrée du menu : un bouton + s'il ouvre une nouvelle section. */
    public record Entry(EditorForm.Btn btn, boolean newSection) {}

    /**
     * Replaced by reference in open(), not copied there.
     */
    private static List<Entry> entries = List.of();
    private static boolean open;
    private static long openedAt;

    /**
     * A negative mouseX marks the cursor as lost and makes aim() return null; the size defaults of
     * 1 keep the divisions in aim() finite before mouse() is called.
     */
    private static double mouseX = -1, mouseY = -1, screenW = 1, screenH = 1;
    private static Vec3 camPos = Vec3.ZERO, look = new Vec3(0, 0, 1), up = new Vec3(0, 1, 0), right = new Vec3(1, 0, 0);
    /**
     * Projection scale terms from the current pass; for a perspective projection m11 is
     * 1/tan(vertical half-FOV) and m00 the horizontal counterpart.
     */
    private static float m00 = 1, m11 = 1;
    /**
     * The m11 value for a 70° vertical field of view (35° half angle).
     */
    private static final double REF_M11 = 1.0 / Math.tan(Math.toRadians(35.0));
    private static HoloPanel.Frame menuFrame, setFrame;

    private HoloPauseMenu() {}

    /** Facteur de recul selon le FOV. */
    private static double zoom() {
        // At 70° the ratio is 1 and zoom is 1.08; a narrower FOV raises m11 and pushes the panels
        // further out. The clamp bounds the result to 0.378..1.944.
        return Mth.clamp(m11 / REF_M11, 0.35, 1.8) * 1.08;
    }

    public static void open(List<Entry> list) {
        entries = list;
        open = true;
        // Start time for the 300 ms opening stretch computed in renderAt().
        openedAt = Util.getMillis();
    }

    public static void close() {
        open = false;
        // With both frames null, hovered() returns null, musicAt() returns -1 and ready() is false
        // until a render rebuilds them.
        setFrame = menuFrame = null;
    }

    /** Position de la souris en pixels écran (−1 si perdue). */
    public static void mouse(double x, double y, double w, double h) {
        mouseX = x;
        mouseY = y;
        screenW = w;
        screenH = h;
    }

    // Pan: false = menu (gauche), true = réglages (droite).
    private static HoloPanel.Frame frame(boolean onRight) {
        double s = onRight ? 1.0 : -1.0;
        // Half the visible width at the panel distance, since 1/m00 is the tangent of the
        // horizontal half-FOV.
        double halfView = DIST * zoom() / Math.max(0.1, m00);
        // The panel centre sits at least SIDE*zoom off axis, or further out so its outer edge
        // (half width 0.75) reaches EDGE of the half view.
        double side = Math.max(SIDE * zoom(), halfView * EDGE - 0.75);
        Vec3 n = null, c = null;
        // Two refinement passes: the panel turns toward the camera by TURN, which shortens its
        // width along the camera's right axis; across measures that share, and side is recomputed
        // with the projected half width 0.75*across.
        for (int pass = 0; pass < 2; pass++) {
            c = camPos.add(look.scale(DIST * zoom())).add(right.scale(s * side));
            // Normal faces back along the view, blended 8% toward the direction from the panel to
            // the camera.
            n = look.scale(-(1 - TURN)).add(camPos.subtract(c).normalize().scale(TURN)).normalize();
            double across = Math.abs(n.cross(up).normalize().dot(right));
            side = Math.max(SIDE * zoom(), halfView * EDGE - 0.75 * across);
        }
        c = camPos.add(look.scale(DIST * zoom())).add(right.scale(s * side));
        // Removes the normal's component from up so u is perpendicular to n; r = u x n completes
        // the basis.
        Vec3 u = up.subtract(n.scale(up.dot(n))).normalize();
        Vec3 r = u.cross(n).normalize();
        // Dimensions equal W and H times the 0.01 scale used in draw().
        return new HoloPanel.Frame(c, r, u, n, 1.5, 2.2800000000000002);
    }

    /** Point visé sur le pan par la souris réelle (ou null). */
    private static double[] aim(HoloPanel.Frame fr) {
        if (fr == null || mouseX < 0) return null;
        // Window pixels to normalised device coordinates in -1..1, with y flipped because window y
        // grows downward; the window centre gives (0, 0).
        double nx = 2.0 * mouseX / screenW - 1.0;
        double ny = 1.0 - 2.0 * mouseY / screenH;
        // Dividing by the projection terms turns device coordinates into view-space slopes, giving
        // the ray under the cursor.
        Vec3 dir = look.add(right.scale(nx / m00)).add(up.scale(ny / m11)).normalize();
        // Callers read the returned point as panel-unit x and y, with the ray limited to 8 blocks.
        return fr.pick(camPos, dir, 8.0);
    }

    /** Entrée survolée ("b:i" gauche, "music"/"party"/"look" droite) ou null. */
    public static String hovered() {
        // The menu panel is tested first; once its ray hits, the settings panel is never tested,
        // even if no button matched.
        double[] p = aim(menuFrame);
        if (p != null) {
            int y = Y0;
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).newSection() && i > 0) y += SECTION;
                if (p[0] >= BTN_X && p[0] < BTN_X + BTN_W && p[1] >= y && p[1] < y + BTN_H)
                    return "b:" + i;
                y += PITCH;
            }
            return null;
        }
        p = aim(setFrame);
        if (p == null) return null;
        // The band 50..66 is much taller than the 4-unit rail drawn at y 56, and 4 units wider on
        // each side.
        if (p[1] >= 50 && p[1] < 66 && p[0] >= 8 && p[0] < 142) return "music"; // rail du curseur son
        // Bands around the rows drawn at y 96 and 116, spanning the full panel width.
        if (p[1] >= 94 && p[1] < 110) return "party";
        if (p[1] >= 114 && p[1] < 130) return "look";
        return null;
    }

    /** 0..1 selon la position visée le long du rail musique, ou −1 hors du pan réglages. */
    public static float musicAt() {
        double[] p = aim(setFrame);
        // Maps x over the rail from 12 to 138; x 75 gives 63/126 = 0.5. The y position is not
        // checked, so any hit on the settings panel yields a value.
        return p == null ? -1f : (float) Mth.clamp((p[0] - BTN_X) / (BTN_X + BTN_W - BTN_X), 0, 1);
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        var cam = e.getCamera();
        // Copied so a deferred lambda keeps this pass's projection.
        var proj = new Matrix4f(e.getProjectionMatrix());
        // When HoloLate accepts the deferral, drawing happens later with the pose it supplies;
        // otherwise it happens now.
        if (HoloLate.defer(e.getPoseStack(), (pose, buffers) -> renderAt(cam, proj, pose))) return;
        renderAt(cam, proj, e.getPoseStack());
    }

    private static void renderAt(Camera camera, Matrix4f projection, PoseStack poseStack) {
        if (!open) return;
        Minecraft mc = Minecraft.getInstance();
        // Frames and camera values keep their previous contents while this returns early.
        if (!(mc.screen instanceof FoxPauseScreen) || mc.player == null) return;

        // Caméra et matrices de la passe en cours.
        var cam = camera;
        camPos = cam.getPosition();
        look = new Vec3(cam.getLookVector());
        up = new Vec3(cam.getUpVector());
        // The camera's left vector negated gives the right axis used by frame() and aim().
        right = new Vec3(cam.getLeftVector()).scale(-1);
        var proj = projection;
        m00 = proj.m00();
        m11 = proj.m11();
        // Rebuilt every frame so the panels follow the camera and FOV; hovered() must run after
        // this because it reads these frames.
        menuFrame = frame(false);
        setFrame = frame(true);

        long now = Util.getMillis();
        // t runs 0..1 over 300 ms, and ease is a cubic ease-out: t 0.5 gives 0.875.
        float t = Mth.clamp((now - openedAt) / 300.0f, 0, 1);
        float ease = 1 - (1 - t) * (1 - t) * (1 - t);
        String hover = hovered();
        var buffers = mc.renderBuffers().bufferSource();
        mc.gameRenderer.lightTexture().turnOnLightLayer();
        // The finally block flushes the buffered geometry and turns the light layer off even if
        // drawing throws.
        try {
            draw(poseStack, buffers, menuFrame, ease, now, hover, true);
            draw(poseStack, buffers, setFrame, ease, now, hover, false);
        } finally {
            buffers.endBatch();
            mc.gameRenderer.lightTexture().turnOffLightLayer();
        }
    }

    private static void draw(PoseStack pose, MultiBufferSource buffers, HoloPanel.Frame fr,
                             float ease, long now, String hover, boolean menu) {
        pose.pushPose();
        // The pose at this stage is camera-relative, hence the centre minus the camera position.
        var c = fr.center().subtract(camPos);
        pose.translate(c.x, c.y, c.z);
        var r = fr.right();
        var u = fr.up();
        var n = fr.normal();
        // JOML's Matrix3f constructor fills columns, so local x, y and z map onto r, u and n.
        pose.mulPose(new Quaternionf().setFromNormalized(
                new Matrix3f(
                        (float) r.x, (float) r.y, (float) r.z,
                        (float) u.x, (float) u.y, (float) u.z,
                        (float) n.x, (float) n.y, (float) n.z)));
        // Ouverture : étirement vertical depuis le centre du pan.
        pose.scale(1f, 0.04f + 0.96f * ease, 1f);
        // Converts panel units to blocks, and the negative y makes panel y grow downward as on
        // screen.
        pose.scale(0.01f, -0.01f, 0.01f);
        // Moves the origin to the panel's top-left corner so the frame centre lies mid-panel.
        pose.translate(-W / 2.0f, -H / 2.0f, 0f);

        HoloDraw.begin(buffers, ease);
        Matrix4f m = pose.last().pose();
        HoloDraw.frame(m, W, H, now);
        // Content appears only once the stretch passes 0.6, about 79 ms after opening.
        if (ease > 0.6f) {
            if (menu) menu(pose, buffers, m, hover);
            else settings(pose, buffers, m, hover);
        }
        pose.popPose();
    }

    // --- Panneau MENU (pan gauche) -----------------------------------------

    private static void header(PoseStack pose, MultiBufferSource buf, Matrix4f m, String title, String sub) {
        Minecraft mc = Minecraft.getInstance();
        HoloDraw.gem(m, 15, 13, 5.5f);
        HoloDraw.text(pose, buf, HoloDraw.wyn(title), 25, 9.9f, 0.78f, 0xF4F4F6, false);
        if (sub != null) {
            // Subtitle starts 5 units after the title's width.
            float tw = mc.font.width(HoloDraw.wyn(title)) * 0.78f + 5;
            HoloDraw.text(pose, buf, HoloDraw.wyn(sub), 25 + tw, 10.5f, 0.55f, 0xFE8C01, false);
        }
    }

    private static void menu(PoseStack pose, MultiBufferSource buf, Matrix4f m, String hover) {
        Minecraft mc = Minecraft.getInstance();
        header(pose, buf, m, "MENU", "WYNXUS SMP");
        int y = Y0;
        for (int i = 0; i < entries.size(); i++) {
            Entry en = entries.get(i);
            if (en.newSection() && i > 0) {
                // Section separator: two half-gradients fading from transparent ends to alpha 64
                // in the middle, drawn in the SECTION gap.
                HoloDraw.hgrad(m, BTN_X + 10, y + 1.5f, BTN_X + BTN_W / 2f, y + 2f, 0.25f,
                        HoloDraw.argb(0, 0xFFFFFF), HoloDraw.argb(64, 0xFFFFFF));
                HoloDraw.hgrad(m, BTN_X + BTN_W / 2f, y + 1.5f, BTN_X + BTN_W - 10, y + 2f, 0.25f,
                        HoloDraw.argb(64, 0xFFFFFF), HoloDraw.argb(0, 0xFFFFFF));
                y += SECTION;
            }
            boolean hv = ("b:" + i).equals(hover);
            // The id matches the "b:i" string returned by hovered().
            var el = new HoloPanel.El("b:" + i, HoloPanel.Kind.BUTTON, i, BTN_X, y, BTN_W, BTN_H);
            // Style 2 uses the red danger look; style 1 sets the button's flag.
            if (en.btn().style() == 2) {
                danger(pose, buf, m, el, en.btn().label(), hv);
            } else {
                HoloDraw.button(m, pose, buf, el, en.btn().label(), hv,
                        en.btn().style() == 1, 0.75f);
            }
            y += PITCH;
        }

        // Pied : nom du joueur + rappel de la touche Échap.
        float fy = 206;
        HoloDraw.hgrad(m, BTN_X, fy, BTN_X + BTN_W / 2f, fy + 0.5f, 0.25f,
                HoloDraw.argb(0, 0xFFFFFF), HoloDraw.argb(64, 0xFFFFFF));
        HoloDraw.hgrad(m, BTN_X + BTN_W / 2f, fy, BTN_X + BTN_W, fy + 0.5f, 0.25f,
                HoloDraw.argb(64, 0xFFFFFF), HoloDraw.argb(0, 0xFFFFFF));
        if (mc.player != null) {
            HoloDraw.text(pose, buf, Component.literal(mc.player.getName().getString()),
                    BTN_X, fy + 8, 0.62f, 0x9A9AA6, false);
        }
        // Key-cap width is the label width at 0.55 scale plus 4 units of padding per side,
        // right-aligned to the button column.
        float kw = mc.font.width("ÉCHAP") * 0.55f + 8;
        float kx = BTN_X + BTN_W - kw, ky = fy + 6;
        HoloDraw.roundRect(m, kx, ky, kx + kw, ky + 10, 2.5f, 0.25f,
                HoloDraw.argb(34, 0xFFFFFF), HoloDraw.argb(16, 0xFFFFFF));
        HoloDraw.ring(m, kx, ky, kx + kw, ky + 10, 2.5f, 0.6f, 0.4f,
                HoloDraw.argb(0xB0, 0xFFAF05), HoloDraw.argb(0xB0, 0xD25000));
        HoloDraw.text(pose, buf, Component.literal("ÉCHAP"), kx + 4, ky + 2.5f, 0.55f, 0xF4F4F6, false);
        HoloDraw.textRight(pose, buf, Component.literal("Reprendre"), kx - 4, ky + 2.5f, 0.55f, 0x9A9AA6);
    }

    /** Bouton danger : teinte rouge. */
    private static void danger(PoseStack pose, MultiBufferSource buf, Matrix4f m,
                               HoloPanel.El e, String t, boolean hv) {
        // Hover raises the fill and ring alphas and whitens the label.
        float x0 = e.x(), y0 = e.y(), x1 = x0 + e.w(), y1 = y0 + e.h();
        HoloDraw.roundRect(m, x0, y0, x1, y1, 4, 0.25f,
                HoloDraw.argb(hv ? 72 : 28, 0xE5484D), HoloDraw.argb(hv ? 52 : 16, 0xE5484D));
        HoloDraw.ring(m, x0, y0, x1, y1, 4, 0.6f, 0.4f,
                HoloDraw.argb(hv ? 255 : 112, 0xFF6B6B), HoloDraw.argb(hv ? 255 : 80, 0xB4442E));
        HoloDraw.textCenter(pose, buf, Component.literal(t), (x0 + x1) / 2, (y0 + y1) / 2 - 3,
                0.75f, hv ? 0xFFFFFF : 0xF0A0A0);
    }

    // --- Panneau RÉGLAGES (pan droit) --------------------------------------

    private static void settings(PoseStack pose, MultiBufferSource buf, Matrix4f m, String hover) {
        // Settings are read fresh every frame; nothing here writes them.
        ElvaniaSettings.Data st = ElvaniaSettings.get();
        header(pose, buf, m, "RÉGLAGES", null);

        HoloDraw.label(pose, buf, "SON", 12, 33);
        HoloDraw.text(pose, buf, Component.literal("Musique d'ambiance"), 12, 43, 0.7f, 0xF4F4F6, false);
        HoloDraw.textRight(pose, buf, HoloDraw.wyn(Math.round(st.ambientMusic * 100) + " %"),
                BTN_X + BTN_W, 43, 0.7f, 0xFFAF05);
        float x0 = BTN_X, x1 = BTN_X + BTN_W, sy = 56;
        HoloDraw.roundRect(m, x0, sy, x1, sy + 4, 2, 0.25f,
                HoloDraw.argb(38, 0xFFFFFF), HoloDraw.argb(38, 0xFFFFFF));
        // Knob x interpolates along the rail; ambientMusic 0.5 puts it at 75.
        float kx = x0 + (x1 - x0) * st.ambientMusic;
        // The filled part is drawn only once it extends past 2 units.
        if (kx > x0 + 2)
            HoloDraw.hgradRound(m, x0, sy, kx, sy + 4, 0.4f,
                    HoloDraw.argb(0xFF, 0xD25000), HoloDraw.argb(0xFF, 0xFFAF05));
        HoloDraw.disc(m, kx, sy + 2, "music".equals(hover) ? 4.6f : 4f, 0.6f, HoloDraw.argb(0xFF, 0xF4F4F6));
        HoloDraw.ringDisc(m, kx, sy + 2, "music".equals(hover) ? 4.6f : 4f, 0.9f, 0.65000004f, HoloDraw.argb(0xFF, 0xFE8C01));
        HoloDraw.text(pose, buf, Component.literal("Les musiques des zones (port, ville…)"),
                12, 66, 0.5f, 0x9A9AA6, false);

        HoloDraw.label(pose, buf, "AFFICHAGE", 12, 86);
        // Row y values match the "party" and "look" hit bands in hovered().
        row(pose, buf, m, 96, "Équipe à l'écran", st.partyHud ? "Affichée" : "Masquée",
                st.partyHud, "party".equals(hover), null);
        row(pose, buf, m, 116, "Infos de ce qu'on vise", st.lookInfo ? "Affichées" : "Masquées",
                st.lookInfo, "look".equals(hover), null);

        HoloDraw.textCenter(pose, buf, Component.literal("D'autres réglages arriveront ici"),
                75, 214, 0.5f, 0x6E6D78);
    }

    /** Ligne de réglage : nom + pastille d'état. */
    private static void row(PoseStack pose, MultiBufferSource buf, Matrix4f m,
                            float y, String label, String value, boolean on, boolean hv, String sub) {
        // Hover box spans the row plus 5 units each side, 17 units tall, or 25 with a sub-line.
        if (hv) {
            HoloDraw.roundRect(m, BTN_X - 5, y - 4, BTN_X + BTN_W + 5, y + (sub == null ? 13 : 21), 4, 0.31f,
                    HoloDraw.argb(38, 0xFE8C01), HoloDraw.argb(20, 0xFE8C01));
            HoloDraw.ring(m, BTN_X - 5, y - 4, BTN_X + BTN_W + 5, y + (sub == null ? 13 : 21), 4, 0.5f, 0.34f,
                    HoloDraw.argb(0x90, 0xFFAF05), HoloDraw.argb(0x50, 0xD25000));
        }
        HoloDraw.text(pose, buf, Component.literal(label), BTN_X, y + 1, 0.7f, 0xF4F4F6, false);
        Minecraft mc = Minecraft.getInstance();
        // Pill width is the value text at 0.62 scale plus 10 units, right-aligned at x 138.
        float tw = mc.font.width(value) * 0.62f;
        float cx1 = BTN_X + BTN_W, cx0 = cx1 - tw - 10;
        HoloDraw.roundRect(m, cx0, y - 1, cx1, y + 9, 5, 0.4f,
                HoloDraw.argb(on ? 52 : 24, on ? 0xFE8C01 : 0xFFFFFF),
                HoloDraw.argb(on ? 34 : 16, on ? 0xFE8C01 : 0xFFFFFF));
        HoloDraw.ring(m, cx0, y - 1, cx1, y + 9, 5, 0.6f, 0.45000002f,
                HoloDraw.argb(on ? 192 : 64, on ? 0xFFAF05 : 0xFFFFFF),
                HoloDraw.argb(on ? 192 : 40, on ? 0xD25000 : 0xFFFFFF));
        HoloDraw.text(pose, buf, Component.literal(value), cx0 + 5, y + 1.5f, 0.62f,
                on ? 0xFFAF05 : 0xF4F4F6, false);
        if (sub != null) HoloDraw.text(pose, buf, Component.literal(sub), BTN_X, y + 12, 0.5f, 0x9A9AA6, false);
    }

    /**
     * True once a render has built the frames since the last close().
     */
    public static boolean ready() {
        return menuFrame != null;
    }

    /**
     * Returns a new list, so callers cannot change the stored entries.
     */
    static List<Entry> entries() { return new ArrayList<>(entries); }
}

/*
 * Draws the altar's in-world holographic menu each frame at the AFTER_PARTICLES stage, but only
 * while an AltarScreen is open and the altar camera is active. Each render caches the camera basis
 * and projection, builds a left Cubee panel, a bottom collection panel and an optional toast in
 * front of the camera, then draws them with HoloDraw and records every clickable rectangle. The
 * mouse telemetry passed to mouse() is turned into a ray against the cached panel frames, so
 * hovered() resolves ids from the previous frame's elements. opened() must run when the menu opens
 * so the unfold animation restarts and stale geometry is forgotten.
 */
package com.dornetor.mod.client.cubees;

import com.dornetor.mod.client.mining.HoloDraw;
import com.dornetor.mod.client.render.HoloLate;
import com.dornetor.mod.client.screen.tab.CubeesTabRenderer;
import com.dornetor.mod.cubees.CubeeEnchant;
import com.dornetor.mod.cubees.CubeeScrollItem;
import com.dornetor.mod.cubees.CubeeTypes;
import com.dornetor.mod.mining.HoloPanel;
import com.dornetor.mod.network.CubeeInstancesSyncPacket;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Interface de l'autel rendue comme une projection holographique <b>dans le monde</b> :
 * un panneau gauche (Cubee courant) et un panneau de collection, placés devant la
 * caméra et orientés vers elle.
 *
 * <p>La position souris est une télémétrie alimentée par {@link AltarScreen} ; elle
 * sert à viser les éléments cliquables (intersection rayon / panneau).
 *
 * <p>Le contenu de chaque panneau (en-tête, séparateurs, boutons arrondis, anneaux)
 * est dessiné par {@link HoloDraw}.
 */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class HoloAltarMenu {

    private HoloAltarMenu() {}

    // Dimensions des panneaux (pixels UI).
    static final int WA = 170, HA = 236;   // panneau GAUCHE (Cubee)
    /**
     * At 0.01 block per pixel the left panel measures 1.70 × 2.36 blocks and the collection panel
     * 2.14 × 0.70 blocks, whatever the distance factor k().
     */
    static final int WB = 214, HB = 70;    // panneau DROIT (collection)

    /** Côté d'une tête de la collection (pixels UI). */
    private static final int   HEAD = 22;
    private static final int   HEAD_PITCH = 24;
    /** Distance des panneaux (avant facteur {@link #k()}) et part de la normale tournée vers la caméra. */
    private static final double DIST = 1.9, TURN = 0.16;
    /** Caméra et projection du dernier rendu, pour viser à la souris. */
    private static net.minecraft.world.phys.Vec3 camPos = net.minecraft.world.phys.Vec3.ZERO,
            look = new net.minecraft.world.phys.Vec3(0, 0, 1),
            up = new net.minecraft.world.phys.Vec3(0, 1, 0),
            right = new net.minecraft.world.phys.Vec3(1, 0, 0);
    /**
     * These are the diagonal entries of the last projection matrix, and aim() divides by them.
     * They stay at 1 until the first render.
     */
    private static float m00 = 1f, m11 = 1f;
    /** {@code m11} d'une projection de 70° de champ vertical (demi-angle 35°). */
    private static final double REF_M11 = 1.0 / Math.tan(Math.toRadians(35.0));
    /** Repères monde des deux panneaux du dernier frame (pour viser). */
    private static HoloPanel.Frame frameA, frameB;
    /** Facteur d'échelle d'après la focale courante rapportée à {@link #REF_M11}, borné. */
    private static double k() { return Mth.clamp(m11 / REF_M11, 0.35, 1.8) * 1.08; }
    /** Éléments cliquables du dernier frame (écrits au rendu) et position souris
     *  (convention Screen : 0,0 en haut-gauche). */
    private static final java.util.List<HoloPanel.El> elsA = new java.util.ArrayList<>(), elsB = new java.util.ArrayList<>();
    /**
     * A negative mouseX means no telemetry has arrived yet, and aim() then reports no hit. The
     * screen size starts at 1 so the normalisation in aim() never divides by zero.
     */
    private static double mouseX = -1, mouseY = -1, screenW = 1, screenH = 1;

    /** Instant d'ouverture du menu (ms) — pilote l'animation d'apparition des panneaux. */
    private static long openedAt;

    /** Reset à l'ouverture du menu : relance l'animation et oublie la géométrie
     *  des frames précédentes. Les éléments seront réécrits à la première frame. */
    static void opened() {
        // The timestamp uses the same clock that renderAt() reads, so the unfold always starts
        // from t = 0.
        openedAt = net.minecraft.Util.getMillis();
        // With both frames null, aim() returns null, so nothing counts as hovered or over a panel
        // until the first render rebuilds them.
        frameA = frameB = null;
        elsA.clear(); elsB.clear();
    }

    /** Position souris courante (télémétrie de {@link AltarScreen}), pour viser. */
    static void mouse(double x, double y, double w, double h) {
        // w and h must be the same screen size the x and y coordinates refer to, or the ray in
        // aim() points the wrong way.
        mouseX = x; mouseY = y; screenW = w; screenH = h;
    }

    /** Nombre de têtes visibles à la fois dans le panneau de collection. */
    static int visibleHeads() { return 6; }

    /** Point visé par la souris sur un panneau, ou {@code null} s'il n'est pas touché. */
    private static double[] aim(HoloPanel.Frame fr) {
        // There is no target before the first frame, just after opened(), or before any mouse
        // telemetry.
        if (fr == null || mouseX < 0) return null;
        // The mouse is converted to normalised device coordinates, with y flipped because screen y
        // grows downward. On an 800×600 screen the top-left corner gives (-1, 1) and the centre
        // gives (0, 0).
        double nx = 2.0 * mouseX / screenW - 1.0, ny = 1.0 - 2.0 * mouseY / screenH;
        // Dividing by m00 and m11 turns device coordinates into view-space slopes. For example,
        // with m11 = REF_M11 ≈ 1.428 and ny = 1, the ray rises 0.70 per unit forward, which is tan
        // 35°.
        Vec3 dir = look.add(right.scale(nx / m00)).add(up.scale(ny / m11)).normalize();
        // The first two entries of the result are what hit() compares with element rectangles.
        return fr.pick(camPos, dir, 8.0);   // portée de 8 blocs
    }
    /** Id de l'élément sous la souris, ou {@code null} si rien n'est cliquable dessous. */
    static String hovered() {
        // Panel A is tested first, so where both panels overlap on screen its elements win.
        String a = hit(frameA, elsA); return a != null ? a : hit(frameB, elsB);
    }
    private static String hit(HoloPanel.Frame fr, java.util.List<HoloPanel.El> els) {
        // The rectangles come from the previous render, while the frame may already hold this
        // frame's pose.
        double[] p = aim(fr); if (p == null) return null;
        // Elements are scanned in draw order, and the first rectangle containing the point
        // supplies the id.
        for (HoloPanel.El e : els) if (e.contains(p[0], p[1])) return e.id();
        return null;
    }
    /** Vrai si le curseur se trouve sur le panneau de collection. */
    static boolean overCollection() { return aim(frameB) != null; }
    /** Vrai si le curseur se trouve sur l'un des deux panneaux. */
    static boolean overPanel() { return aim(frameA) != null || aim(frameB) != null; }

    /** Repère d'un panneau : centre devant la caméra décalé de ({@code ox}, {@code oy}),
     *  normale tournée vers la caméra avec un léger penchant.
     *  {@code w}×{@code h} en pixels UI → {@code 0.01} bloc/px. */
    private static HoloPanel.Frame frame(double ox, double oy, int w, int h) {
        // The centre sits DIST·k() blocks along the view direction and is then shifted ox blocks
        // right and oy blocks up. With k() = 1.08 the depth is 2.052 blocks.
        Vec3 c = camPos.add(look.scale(DIST * k())).add(right.scale(ox)).add(up.scale(oy));
        // The normal is 84% facing back along the view direction and 16% pointing from the panel
        // towards the camera, so off-centre panels turn slightly inward. A panel at offset (0, 0)
        // gets exactly -look.
        Vec3 n = look.scale(-(1 - TURN)).add(camPos.subtract(c).normalize().scale(TURN)).normalize();
        // The component of camera up that lies along n is removed, keeping the panel upright in
        // the camera's sense.
        Vec3 u = up.subtract(n.scale(up.dot(n))).normalize();          // up ⟂ n
        // For u = (0,1,0) and n = (0,0,1), the cross product gives r = (1,0,0), so r, u, n form a
        // right-handed basis.
        Vec3 r = u.cross(n).normalize();                               // orthonormal direct
        // The size is converted from UI pixels to blocks, for example 170 px becomes 1.70.
        return new HoloPanel.Frame(c, r, u, n, w * 0.01, h * 0.01);
    }

    /** Décalage droite/haut, ramené à la distance des panneaux, du centre de la vitrine
     *  vu depuis la caméra. */
    private static double[] showcaseOffset() {
        // The centre is taken relative to the camera so it can be split along the cached basis.
        Vec3 v = AltarView.showcaseCenter().subtract(camPos);
        // The depth is clamped to 0.3 so a showcase beside or behind the camera cannot cause a
        // division by zero or a flipped sign.
        double z = Math.max(0.3, v.dot(look));
        // The lateral offsets are scaled by panel depth over showcase depth, which is a
        // perspective projection onto the panel plane. A showcase 4 blocks ahead and 1 block
        // right, with k() = 1.08, gives 1 × 2.052 / 4 ≈ 0.513.
        return new double[]{ v.dot(right) * (DIST * k()) / z,
                v.dot(up) * (DIST * k()) / z };
    }

    // ── rendu ──────────────────────────────────────────────────

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent e) {
        // Filtering on one stage keeps the menu drawn once per frame.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Camera cam = e.getCamera();
        // The projection is copied so a deferred callback still sees this frame's matrix.
        org.joml.Matrix4f proj = new org.joml.Matrix4f(e.getProjectionMatrix());
        // When defer reports true, the callback takes over the drawing, and returning here avoids
        // drawing the menu twice.
        if (HoloLate.defer(e.getPoseStack(), (p, b) -> renderAt(cam, proj, p))) return;
        renderAt(cam, proj, e.getPoseStack());
    }

    private static void renderAt(Camera camera, org.joml.Matrix4f projection, com.mojang.blaze3d.vertex.PoseStack pose) {
        Minecraft mc = Minecraft.getInstance();
        // Leaving now also leaves the cached camera and frames untouched, so aiming keeps using
        // the last rendered geometry.
        if (!(mc.screen instanceof AltarScreen s) || mc.player == null || !AltarView.cameraActive()) return;

        // ── cache de caméra et de projection pour le viseur souris ──
        Camera cam = camera;
        camPos = cam.getPosition();
        look = new Vec3(cam.getLookVector());
        up = new Vec3(cam.getUpVector());
        // The right axis is the camera's left vector negated, which keeps right, up and look
        // consistent with the basis built in frame().
        right = new Vec3(cam.getLeftVector()).scale(-1);
        Matrix4f proj = projection;
        // halfW and halfH below are DIST·k()/m00 and DIST·k()/m11, the visible half-extent at
        // panel depth. Each divisor is floored at 0.1.
        m00 = proj.m00(); m11 = proj.m11();
        // Demi-taille du champ visible à la distance des panneaux.
        double halfW = DIST * k() / Math.max(0.1, m00), halfH = DIST * k() / Math.max(0.1, m11);
        // Panneau A ancré près du bord gauche de l'écran.
        double aX = -(halfW * 0.92 - 0.85);
        // Panel A's half-width is 0.85 block, so its left edge lands at -0.92·halfW. With halfW =
        // 2 the centre is at -0.99 and the left edge at -1.84.
        frameA = frame(aX, 0, WA, HA);
        // Collection en bas de l'écran, sous la vitrine, sans chevaucher A ni sortir à droite.
        double[] cub = showcaseOffset();
        // B starts under the showcase but is pushed right until its left edge clears A's right
        // edge (aX + 0.85) by 0.08 block, B's half-width being 1.07.
        double bX = Math.max(cub[0], aX + WA * 0.5 * 0.01 + 0.08 + WB * 0.5 * 0.01);
        // The right-edge clamp is applied after the overlap rule, so if both cannot hold, staying
        // on screen wins.
        bX = Math.min(bX, halfW * 0.95 - WB * 0.5 * 0.01);
        // B's centre is raised by its half-height of 0.35 so its bottom edge sits at -0.9·halfH.
        frameB = frame(bX, -(halfH * 0.9 - HB * 0.5 * 0.01), WB, HB);

        // apparition : ~300 ms, ease-out cubique, depuis l'ouverture.
        long now = net.minecraft.Util.getMillis();
        // t rises linearly from 0 to 1 over the 300 ms after opened().
        float t = Mth.clamp((now - openedAt) / 300f, 0f, 1f);
        // The cubic ease-out gives 0.875 at t = 0.5. It passes the 0.6 content threshold in draw()
        // at t ≈ 0.26, about 79 ms after opening.
        float ease = 1 - (1 - t) * (1 - t) * (1 - t);
        // This runs before the lists are rebuilt, so the highlight uses the previous frame's
        // elements with the frames just recomputed above.
        String hover = hovered();   // survol évalué sur les éléments du frame précédent
        net.minecraft.client.renderer.MultiBufferSource.BufferSource buf = mc.renderBuffers().bufferSource();
        // Vider les lots en attente avant de dessiner les panneaux.
        buf.endBatch();
        // Clearing depth after flushing keeps the panels from being hidden by world geometry drawn
        // earlier in the frame.
        RenderSystem.clear(256, net.minecraft.client.Minecraft.ON_OSX);   // efface le Z-buffer
        // It is paired with turnOffLightLayer in the finally block.
        mc.gameRenderer.lightTexture().turnOnLightLayer();
        try {
            // Les éléments sont collectés dans des listes locales puis remplacent elsA/elsB.
            java.util.List<HoloPanel.El> a = new java.util.ArrayList<>();
            java.util.List<HoloPanel.El> b = new java.util.ArrayList<>();
            // Each lambda fills its own local list. A panel whose content is skipped during the
            // unfold leaves that list empty.
            draw(pose, buf, frameA, WA, HA, ease, now, true, (p, m) -> left(s, p, buf, m, hover, a));
            draw(pose, buf, frameB, WB, HB, ease, now, true,
                    (p, m) -> collection(s, p, buf, m, hover, b));
            // Swapping only after both panels are drawn means the clickable set is fully replaced
            // each frame, and it is empty while the content is still hidden.
            elsA.clear(); elsA.addAll(a);
            elsB.clear(); elsB.addAll(b);
            // Toast centré au-dessus de la vitrine.
            String msg = AltarView.message();
            // An empty message means no toast is drawn.
            if (!msg.isEmpty()) {
                // The width is the text scaled by 0.7 plus 22 px of padding. For example, 100 px
                // of text gives 92 px.
                int tw = Math.round(mc.font.width(msg) * 0.7f) + 22;
                // The toast is placed 0.62 block above the projected showcase centre, reusing the
                // offsets computed for panel B.
                HoloPanel.Frame fr = frame(cub[0], cub[1] + 0.62, tw, 16);
                // framed is false because toast() draws its own background and ring.
                draw(pose, buf, fr, tw, 16, ease, now, false, (p, m) -> toast(p, buf, m, msg, tw));
            }
        } finally {
            // Running in finally flushes pending geometry and turns the light layer off even if a
            // drawing step throws.
            buf.endBatch();
            mc.gameRenderer.lightTexture().turnOffLightLayer();
        }
    }

    /** Place la pose au centre du panneau, tournée selon sa base, avec l'origine au coin
     *  haut-gauche (0..{@code w} × 0..{@code h}, {@code 0.01} bloc/px), applique
     *  l'apparition {@code ease} (dépliage vertical) puis délègue au {@code content}. */
    private static void draw(com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buf,
                             HoloPanel.Frame fr, int w, int h, float ease, long now,
                             boolean framed, Content content) {
        pose.pushPose();
        // The position is made relative to the same camPos the frames were built from.
        Vec3 c = fr.center().subtract(camPos);
        pose.translate(c.x, c.y, c.z);
        // Rotation vers la base droite/haut/normale du panneau.
        Vec3 r = fr.right();
        Vec3 u = fr.up();
        Vec3 n = fr.normal();
        // JOML's Matrix3f constructor takes columns, so local x, y and z map to r, u and n.
        // setFromNormalized needs this basis to be orthonormal, which frame() ensures.
        pose.mulPose(new org.joml.Quaternionf().setFromNormalized(
                new org.joml.Matrix3f((float) r.x, (float) r.y, (float) r.z,
                        (float) u.x, (float) u.y, (float) u.z,
                        (float) n.x, (float) n.y, (float) n.z)));
        // Apparition : dépliage vertical autour du centre.
        pose.scale(1f, 0.04f + 0.96f * ease, 1f);
        // This gives 0.01 block per pixel, and the negated y makes UI y grow downward. The unfold
        // scale above squashes the panel to 4% of its height when ease is 0.
        pose.scale(0.01f, -0.01f, 0.01f);
        // Shifting by half the size puts the origin at the top-left corner while the unfold pivots
        // on the centre.
        pose.translate(-w / 2f, -h / 2f, 0f);
        HoloDraw.begin(buf, ease);
        org.joml.Matrix4f m = pose.last().pose();
        if (framed) HoloDraw.frame(m, w, h, now);
        // Elements are registered only inside content, so below this threshold the panel is drawn
        // but not clickable.
        if (ease > 0.6f) content.draw(pose, m);   // contenu affiché une fois le panneau assez ouvert
        pose.popPose();
    }

    /**
     * The callback receives the pose and matrix already in the panel's pixel space, with (0,0) at
     * the top-left.
     */
    private interface Content { void draw(com.mojang.blaze3d.vertex.PoseStack pose, org.joml.Matrix4f m); }

    /** En-tête : gemme + titre à gauche, sous-titre accent à droite. */
    private static void header(com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource b,
                               org.joml.Matrix4f m, String title, String sub, int subRgb, int w) {
        Minecraft mc = Minecraft.getInstance();
        HoloDraw.gem(m, 15, 13, 5.5f);
        // Le titre est réduit pour laisser la place au sous-titre.
        float subW = sub == null ? 0 : mc.font.width(HoloDraw.wyn(sub)) * 0.55f + 6;
        // The room for the title is the width minus the 25 px indent, a 10 px right margin and the
        // subtitle width.
        float room = w - 25 - 10 - subW;
        // The title scale is capped at 0.78 and shrinks to fit. For example, with w = 170 and subW
        // = 40 the room is 95, so a 150 px title gets sc ≈ 0.633. The max(1, …) guards against an
        // empty title.
        float sc = Math.min(0.78f, room / Math.max(1, mc.font.width(HoloDraw.wyn(title))));
        // The y position is shifted by 4·sc so text of any scale stays centred on the gem's line
        // at y = 13.
        HoloDraw.text(pose, b, HoloDraw.wyn(title), 25, 13 - 4.0f * sc, sc, 0xF4F4F6, false);
        if (sub != null) HoloDraw.textRight(pose, b, HoloDraw.wyn(sub), w - 12, 11.2f, 0.55f, subRgb);
    }

    /** Filet horizontal dégradé gauche → droite, centré (séparation de section). */
    private static void divider(org.joml.Matrix4f m, float y, int w) {
        // The two halves meet at the centre with alpha 0x40 and fade to 0 at x = 12 and x = w −
        // 12.
        HoloDraw.hgrad(m, 12, y, w / 2f, y + 0.5f, 0.25f, HoloDraw.argb(0, 0xffffff), HoloDraw.argb(0x40, 0xffffff));
        HoloDraw.hgrad(m, w / 2f, y, w - 12, y + 0.5f, 0.25f, HoloDraw.argb(0x40, 0xffffff), HoloDraw.argb(0, 0xffffff));
    }

    /** Ligne de condition : pastille teintée à gauche + libellé. */
    private static void line(com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource b,
                             org.joml.Matrix4f m, float y, String t, boolean ok) {
        // The dot and text turn green and bright when the condition holds, and red and dim when it
        // does not.
        HoloDraw.disc(m, 15, y + 2.5f, 1.6f, 0.4f, HoloDraw.argb(255, ok ? 0x7BD88F : 0xE5484D));
        HoloDraw.text(pose, b, Component.literal(t), 21, y, 0.62f, ok ? 0xF4F4F6 : 0x9A9AA6, false);
    }

    // ── panneau GAUCHE : Cubee + enchantements + améliorer + compagnon ──

    private static void left(AltarScreen s, com.mojang.blaze3d.vertex.PoseStack pose,
                             net.minecraft.client.renderer.MultiBufferSource b, org.joml.Matrix4f m, String hover,
                             java.util.List<HoloPanel.El> els) {
        Minecraft.getInstance();
        // A null entry means the player has no Cubee, and scroll-picking mode applies only when an
        // entry exists.
        CubeeInstancesSyncPacket.Entry e = s.current();
        // mode sélection de parchemin
        if (s.picking() && e != null) { picker(s, e, pose, b, m, hover, els); footer(pose, b, m, hover, els); return; }

        // In the empty state only the footer's "quit" element is clickable.
        if (e == null) {              // ── état vide ──
            header(pose, b, m, "AUTEL DES CUBEES", null, 0, WA);
            HoloDraw.text(pose, b, Component.literal("Tu n'as pas encore de Cubee."), 12, 36, 0.7f, 0xF4F4F6, false);
            HoloDraw.text(pose, b, Component.literal("Ouvre un Cubik pour en obtenir un."), 12, 47, 0.55f, 0x9A9AA6, false);
            footer(pose, b, m, hover, els);
            return;
        }

        // ── en-tête du Cubee ──
        int tier = CubeeEnchant.tierOf(e.rarity());
        // The tier colour is masked to RGB because HoloDraw.argb supplies alpha separately.
        int col = AltarScreen.tierColor(e.rarity()) & 0xffffff;
        header(pose, b, m, AltarScreen.nameOf(e.cubeeId()).toUpperCase(java.util.Locale.ROOT),
                CubeeTypes.rarityName(e.rarity()).toUpperCase(java.util.Locale.ROOT) + " · T" + tier, col, WA);
        String fam = CubeeEnchant.familyOf(e.cubeeId()) == CubeeEnchant.Family.COMBAT ? "Cubee de combat" : "Cubee de métier";
        if (CubeeEnchant.isMythic(e.cubeeId())) fam += "  ·  mythique";
        HoloDraw.text(pose, b, Component.literal(fam), 12, 30, 0.55f, 0x9A9AA6, false);

        // ── enchantements : 3 lignes (inscrit, libre ou verrouillé) ──
        HoloDraw.label(pose, b, "ENCHANTEMENTS", 12, 41);
        java.util.List<String> ench = AltarScreen.enchants(e);
        int slots = CubeeEnchant.slots(tier);
        // Rows are filled in order: inscribed enchantments first, then unlocked free slots up to
        // slots, then locked rows. For example, one enchantment with slots = 2 gives row 0
        // inscribed, row 1 free ("slot:1"), and row 2 locked.
        for (int i = 0; i < 3; i++) {
            // The three rows sit at y = 50, 65 and 80, each 13 px tall with a 2 px gap.
            int y = 50 + i * 15;
            float x0 = 10, x1 = 160, y1 = y + 13;
            if (i < ench.size()) {          // enchantement inscrit : encadré teinté + nom + niveau
                // If byId returns null, the raw id is shown and the level is omitted.
                CubeeEnchant en = CubeeEnchant.byId(ench.get(i));
                HoloDraw.roundRect(m, x0, y, x1, y1, 3, 0.25f, HoloDraw.argb(34, col), HoloDraw.argb(18, col));
                HoloDraw.ring(m, x0, y, x1, y1, 3, 0.6f, 0.4f, HoloDraw.argb(192, col), HoloDraw.argb(96, col));
                HoloDraw.gem(m, 17, y + 6.5f, 3);
                HoloDraw.text(pose, b, Component.literal(en == null ? ench.get(i) : en.title), 24, y + 4, 0.62f, 0xF4F4F6, false);
                if (en != null) HoloDraw.textRight(pose, b, HoloDraw.wyn(CubeeEnchant.roman(en.level(tier))),
                        x1 - 5, y + 4, 0.62f, 0xFFAF05);
            } else if (i < slots) {         // emplacement libre débloqué : cliquable
                // The id carries the row index, which is also stored as the element's value.
                HoloPanel.El el = new HoloPanel.El("slot:" + i, HoloPanel.Kind.BUTTON, i, (int) x0, y, (int) (x1 - x0), 13);
                els.add(el);
                boolean hv = el.id().equals(hover);
                HoloDraw.roundRect(m, x0, y, x1, y1, 3, 0.25f, HoloDraw.argb(hv ? 0x40 : 0x14, hv ? 0xFE8C01 : 0xffffff),
                        HoloDraw.argb(hv ? 0x2A : 0x0C, hv ? 0xFE8C01 : 0xffffff));
                HoloDraw.ring(m, x0, y, x1, y1, 3, 0.6f, 0.4f, HoloDraw.argb(hv ? 0xFF : 0x50, hv ? 0xFFAF05 : 0xffffff),
                        HoloDraw.argb(hv ? 0xFF : 0x30, hv ? 0xD25000 : 0xffffff));
                HoloDraw.text(pose, b, Component.literal("+  Inscrire un parchemin"), 16, y + 4, 0.62f,
                        hv ? 0xFFFFFF : 0xF4F4F6, false);
            } else {                        // emplacement verrouillé : déblocage au tier
                HoloDraw.roundRect(m, x0, y, x1, y1, 3, 0.25f, HoloDraw.argb(0x0C, 0xffffff), HoloDraw.argb(0x06, 0xffffff));
                // Row 1 names tier 3, and any other locked row names tier 5.
                HoloDraw.text(pose, b, Component.literal("Verrouillé  ·  s'ouvre au tier " + (i == 1 ? 3 : 5)),
                        16, y + 4, 0.58f, 0x6E6D78, false);
            }
        }

        // ── AMÉLIORATION : pierre requise + tier du joueur + bouton ──
        divider(m, 98, WA);
        HoloDraw.label(pose, b, "AMÉLIORATION", 12, 103);
        // At tier 5 or above, no "upgrade" element is registered.
        if (tier >= 5) {              // tier maximal : pas d'amélioration
            HoloDraw.text(pose, b, HoloDraw.wyn("Tier maximum atteint"), 12, 114, 0.7f, 0xFFAF05, false);
        } else {
            // Creative mode satisfies both the stone check and the tier check.
            boolean stone = AltarScreen.hasStone(tier + 1) || AltarScreen.creative();
            boolean ok = AltarView.playerTier() >= tier + 1 || AltarScreen.creative();
            line(pose, b, m, 113, "Pierre " + AltarScreen.stoneName(tier + 1), stone);
            line(pose, b, m, 123, "Ton tier : T" + AltarView.playerTier() + "  (T" + (tier + 1) + " requis)", ok);
            // The button is registered whenever tier < 5, whether or not the two conditions are
            // met.
            HoloPanel.El el = new HoloPanel.El("upgrade", HoloPanel.Kind.BUTTON, 0, 10, 134, 150, 15);
            els.add(el);
            HoloDraw.button(m, pose, b, el, "AMÉLIORER VERS T" + (tier + 1), "upgrade".equals(hover), true, 0.7f);
        }

        // ── COMPAGNON ──
        divider(m, 157, WA);
        HoloDraw.label(pose, b, "COMPAGNON", 12, 162);
        // A positive slot means the Cubee is following the player, and anything else means it is
        // idle.
        int slot = AltarScreen.equippedSlot(e.id());
        HoloDraw.text(pose, b, Component.literal(slot > 0 ? "Il te suit (emplacement " + slot + ")" : "Il t'attend ici"),
                12, 172, 0.62f, slot > 0 ? 0x7BD88F : 0x9A9AA6, false);
        // The same rectangle switches id between "unequip" and "equip", and its value carries the
        // slot.
        HoloPanel.El el = new HoloPanel.El(slot > 0 ? "unequip" : "equip", HoloPanel.Kind.BUTTON, slot, 10, 183, 150, 15);
        els.add(el);
        if (slot > 0) danger(pose, b, m, el, "Le laisser se reposer", el.id().equals(hover));
        else HoloDraw.button(m, pose, b, el, "EMMENER AVEC MOI", el.id().equals(hover), true, 0.7f);

        footer(pose, b, m, hover, els);
    }

    /** Pied de panneau commun (contrôle Cubee ET sélecteur de parchemin) :
     *  tier du joueur, nombre de compagnons et bouton ÉCHAP. */
    private static void footer(com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource b,
                               org.joml.Matrix4f m, String hover, java.util.List<HoloPanel.El> els) {
        Minecraft mc = Minecraft.getInstance();
        // The footer uses fixed y positions from 214 to 230, so it only fits the left panel's 236
        // px height.
        divider(m, 214, WA);
        // The word "compagnon" takes an "s" only when there is more than one equip slot.
        HoloDraw.text(pose, b, Component.literal("Tier T" + AltarView.playerTier() + "  ·  "
                + AltarView.equipSlots() + " compagnon" + (AltarView.equipSlots() > 1 ? "s" : "")),
                12, 222, 0.58f, 0x9A9AA6, false);
        // The key cap ends at x = 158 and is as wide as the "ÉCHAP" text at 0.55 scale plus 8 px.
        float kw = mc.font.width("ÉCHAP") * 0.55f + 8, kx = 158 - kw;
        // The hitbox extends 30 px left of the key cap so it also covers the right-aligned
        // "Quitter" label.
        HoloPanel.El el = new HoloPanel.El("quit", HoloPanel.Kind.BUTTON, 0, (int) kx - 30, 219, (int) kw + 30, 12);
        els.add(el);
        boolean hv = "quit".equals(hover);
        HoloDraw.roundRect(m, kx, 220, kx + kw, 230, 2.5f, 0.25f, HoloDraw.argb(hv ? 0x40 : 0x22, hv ? 0xFE8C01 : 0xffffff),
                HoloDraw.argb(0x10, 0xffffff));
        HoloDraw.ring(m, kx, 220, kx + kw, 230, 2.5f, 0.6f, 0.4f, HoloDraw.argb(0xB0, 0xFFAF05), HoloDraw.argb(0xB0, 0xD25000));
        HoloDraw.text(pose, b, Component.literal("ÉCHAP"), kx + 4, 222.5f, 0.55f, 0xF4F4F6, false);
        HoloDraw.textRight(pose, b, Component.literal("Quitter"), kx - 4, 222.5f, 0.55f, hv ? 0xFFFFFF : 0x9A9AA6);
    }

    /** Sous-écran du panneau gauche : parchemins compatibles de l'inventaire du
     *  joueur (icône + titre + niveau + effet) pour le Cubee choisi. */
    private static void picker(AltarScreen s, CubeeInstancesSyncPacket.Entry e,
                               com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource b,
                               org.joml.Matrix4f m, String hover, java.util.List<HoloPanel.El> els) {
        Minecraft mc = Minecraft.getInstance();
        header(pose, b, m, "PARCHEMINS", "INSCRIRE", 0xFE8C01, WA);
        // The entries are indices into the player's inventory.
        java.util.List<Integer> scrolls = AltarScreen.compatibleScrolls(e);
        int tier = CubeeEnchant.tierOf(e.rarity());
        // With no scrolls, the message replaces the list, but "pickcancel" is still registered
        // below.
        if (scrolls.isEmpty()) {
            HoloDraw.text(pose, b, Component.literal("Aucun parchemin compatible"), 12, 36, 0.66f, 0xF4F4F6, false);
            HoloDraw.text(pose, b, Component.literal("dans ton sac."), 12, 45, 0.66f, 0xF4F4F6, false);
        }
        // At most eight scrolls are listed, at a 20 px pitch starting from y = 32.
        for (int i = 0; i < Math.min(8, scrolls.size()); i++) {
            // The inventory index becomes both part of the id ("pick:" + inv) and the element's
            // value.
            int inv = scrolls.get(i);
            int y = 32 + i * 20;
            net.minecraft.world.item.ItemStack st = mc.player.getInventory().getItem(inv);
            CubeeEnchant t = CubeeScrollItem.typeOf(st);
            if (t == null) continue;           // garde défensive
            HoloPanel.El el = new HoloPanel.El("pick:" + inv, HoloPanel.Kind.BUTTON, inv, 10, y, 150, 19);
            els.add(el);
            boolean hv = el.id().equals(hover);
            HoloDraw.roundRect(m, 10, y, 160, y + 19, 3, 0.25f, HoloDraw.argb(hv ? 0x40 : 0x14, hv ? 0xFE8C01 : 0xffffff),
                    HoloDraw.argb(hv ? 0x2A : 0x0C, hv ? 0xFE8C01 : 0xffffff));
            HoloDraw.ring(m, 10, y, 160, y + 19, 3, 0.6f, 0.4f, HoloDraw.argb(hv ? 0xFF : 0x40, hv ? 0xFFAF05 : 0xffffff),
                    HoloDraw.argb(hv ? 0xFF : 0x28, hv ? 0xD25000 : 0xffffff));
            HoloDraw.item(pose, b, st, 13, y + 2.5f, 14);
            HoloDraw.text(pose, b, Component.literal(t.title), 31, y + 3, 0.62f, 0xF4F4F6, false);
            HoloDraw.textRight(pose, b, HoloDraw.wyn(CubeeEnchant.roman(t.level(tier))), 156, y + 3, 0.62f,
                    0xFFAF05);
            // The effect is cut at 244 unscaled pixels, which is about 122 UI px once drawn at 0.5
            // scale.
            String eff = mc.font.plainSubstrByWidth(t.effect, 244);
            HoloDraw.text(pose, b, Component.literal(eff), 31, y + 11.5f, 0.5f, 0x9A9AA6, false);
        }
        HoloPanel.El cancel = new HoloPanel.El("pickcancel", HoloPanel.Kind.BUTTON, 0, 10, 194, 150, 14);
        els.add(cancel);
        HoloDraw.button(m, pose, b, cancel, "ANNULER", "pickcancel".equals(hover), false, 0.7f);
    }

    /** Bouton rouge pour le retrait du compagnon. */
    private static void danger(com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource b,
                               org.joml.Matrix4f m, HoloPanel.El e, String t, boolean hv) {
        // The button takes its bounds from the element, so the visuals and the hitbox always
        // match.
        float x0 = e.x(), y0 = e.y(), x1 = x0 + e.w(), y1 = y0 + e.h();
        HoloDraw.roundRect(m, x0, y0, x1, y1, 4, 0.25f, HoloDraw.argb(hv ? 0x48 : 0x1C, 0xE5484D), HoloDraw.argb(hv ? 0x34 : 0x10, 0xE5484D));
        HoloDraw.ring(m, x0, y0, x1, y1, 4, 0.6f, 0.4f, HoloDraw.argb(hv ? 0xFF : 0x70, 0xFF6B6B), HoloDraw.argb(hv ? 0xFF : 0x50, 0xB4442E));
        HoloDraw.textCenter(pose, b, Component.literal(t), (x0 + x1) / 2f, (y0 + y1) / 2f - 3, 0.7f, hv ? 0xFFFFFF : 0xF0A0A0);
    }

    // ── panneau DROIT : collection (rangée de têtes défilante) ──

    private static void collection(AltarScreen s, com.mojang.blaze3d.vertex.PoseStack pose,
                                   net.minecraft.client.renderer.MultiBufferSource b, org.joml.Matrix4f m, String hover,
                                   java.util.List<HoloPanel.El> els) {
        Minecraft mc = Minecraft.getInstance();
        // This row draws s.list(), while the count next to the title is the size of the owned
        // cache, so the two can differ.
        java.util.List<CubeeInstancesSyncPacket.Entry> list = s.list();
        // En-tête : gemme + titre.
        HoloDraw.gem(m, 15, 13, 5.5f);
        HoloDraw.text(pose, b, HoloDraw.wyn("MES CUBEES"), 25, 8.5f, 0.8f, 0xF4F4F6, false);
        // Nombre de Cubees possédés, à droite du titre.
        HoloDraw.text(pose, b, HoloDraw.wyn(String.valueOf(CubeeInstanceCache.getOwned().size())),
                25 + mc.font.width(HoloDraw.wyn("MES CUBEES")) * 0.8f + 5, 10.5f, 0.55f, 0xFE8C01, false);
        // Champ de recherche : texte saisi avec curseur clignotant quand il a le focus.
        float sx0 = 112, sx1 = 204, sy0 = 6.5f, sy1 = 18.5f;
        // The hitbox rounds the field's 6.5 to 18.5 vertical span to y = 6 with a height of 13.
        HoloPanel.El field = new HoloPanel.El("search", HoloPanel.Kind.BUTTON, 0, (int) sx0, 6, (int) (sx1 - sx0), 13);
        els.add(field);
        boolean focus = s.searchFocused(), hvS = "search".equals(hover);
        HoloDraw.roundRect(m, sx0, sy0, sx1, sy1, 6, 0.25f,
                HoloDraw.argb(focus ? 0x30 : hvS ? 0x30 : 0x16, focus ? 0xFE8C01 : 0xffffff),
                HoloDraw.argb(focus ? 0x20 : hvS ? 0x20 : 0x0C, focus ? 0xFE8C01 : 0xffffff));
        HoloDraw.ring(m, sx0, sy0, sx1, sy1, 6, 0.6f, 0.4f,
                HoloDraw.argb(focus ? 0xFF : 0x50, focus ? 0xFFAF05 : 0xffffff),
                HoloDraw.argb(focus ? 0xFF : 0x30, focus ? 0xD25000 : 0xffffff));
        String q = s.search();
        // The placeholder shows only when the query is empty and the field is unfocused. A focused
        // empty field shows just the caret.
        if (q.isEmpty() && !focus)
            HoloDraw.text(pose, b, Component.literal("Rechercher…"), sx0 + 6, sy0 + 3.5f, 0.58f, 0x6E6D78, false);
        else {
            // The caret toggles every 500 ms of wall-clock time.
            String shown = q + (focus && System.currentTimeMillis() / 500 % 2 == 0 ? "|" : "");
            HoloDraw.text(pose, b, Component.literal(shown), sx0 + 6, sy0 + 3.5f, 0.58f, 0xF4F4F6, false);
        }
        // Rangée de têtes de HEAD px au pas de HEAD + 2, centrée dans le panneau,
        // encadrée par les flèches de défilement.
        int vis = visibleHeads();
        // clampScroll returns the index of the first visible entry.
        int scroll = s.clampScroll(vis);
        // With six heads the row is 6·22 + 5·2 = 142 px wide, so x0 = (214 − 142)/2 = 36.
        float rowW = vis * HEAD + (vis - 1) * 2f, x0 = (WB - rowW) / 2f, y0 = 31;
        // The 12 px arrows sit 4 px from the row on each side: "prev" at x = 20 and "next" at x =
        // 182.
        arrow(pose, b, m, "prev", "<", x0 - 16, y0, hover, els);
        arrow(pose, b, m, "next", ">", x0 + rowW + 4, y0, hover, els);

        String under = null;                              // texte sous la rangée
        java.util.List<Runnable> icons = new java.util.ArrayList<>();  // icônes dessinées en dernier
        // The loop stops early when the list runs out before six heads.
        for (int k = 0; k < vis && scroll + k < list.size(); k++) {
            CubeeInstancesSyncPacket.Entry e = list.get(scroll + k);
            // For example, head k = 2 lands at x = 36 + 2·24 = 84.
            int hx = Math.round(x0 + k * (HEAD + 2));
            HoloPanel.El el = new HoloPanel.El("head:" + e.id(), HoloPanel.Kind.BUTTON, e.id(),
                    hx, (int) y0, HEAD, HEAD);
            els.add(el);
            boolean sel = e.id() == s.selectedId(), hv = el.id().equals(hover);
            int rc = AltarScreen.tierColor(e.rarity()) & 0xffffff;
            HoloDraw.roundRect(m, hx, y0, hx + HEAD, y0 + HEAD, 3, 0.25f,
                    HoloDraw.argb(sel ? 0x40 : hv ? 0x30 : 0x16, sel || hv ? 0xFE8C01 : 0xffffff),
                    HoloDraw.argb(sel ? 0x28 : 0x0C, sel || hv ? 0xFE8C01 : 0xffffff));
            HoloDraw.ring(m, hx, y0, hx + HEAD, y0 + HEAD, 3, sel ? 1.1f : 0.7f, 0.4f,
                    HoloDraw.argb(0xFF, sel || hv ? 0xFFAF05 : rc), HoloDraw.argb(0xFF, sel || hv ? 0xD25000 : rc));

            // Icône du Cubee, en retrait de 3 px dans le cadre.
            String tex = CubeesTabRenderer.iconFor(e.cubeeId()).toString();
            // Icons are queued so they are drawn after every frame, ring and text of the panel.
            icons.add(() -> HoloDraw.image(m, tex, hx + 3, y0 + 3, hx + HEAD - 3, y0 + HEAD - 3, 0.6f));

            // The hovered head's name and tier replace the hint text below the row.
            if (hv) under = AltarScreen.nameOf(e.cubeeId()) + "  ·  T" + CubeeEnchant.tierOf(e.rarity());
        }
        if (list.isEmpty())
            HoloDraw.textCenter(pose, b, Component.literal("Aucun Cubee ne correspond"), 107, y0 + 8, 0.62f, 0x9A9AA6);
        // The hint asks the player to scroll only when there are more entries than visible heads.
        if (under == null) under = list.size() > vis ? "Molette ou flèches pour voir les autres" : "Clique sur un Cubee pour le choisir";
        HoloDraw.textCenter(pose, b, Component.literal(under), 107, 59, 0.52f, 0x9A9AA6);
        // The queued icons are drawn last, on top of everything else in the panel.
        icons.forEach(Runnable::run);
    }

    /** Petite flèche de défilement de la rangée (bordure accent au survol). */
    private static void arrow(com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource b,
                              org.joml.Matrix4f m, String id, String t, float x, float y, String hover,
                              java.util.List<HoloPanel.El> els) {
        // The arrow is the same 22 px height as the heads so it lines up with the row.
        HoloPanel.El el = new HoloPanel.El(id, HoloPanel.Kind.BUTTON, 0, Math.round(x), Math.round(y), 12, HEAD);
        els.add(el);
        HoloDraw.button(m, pose, b, el, t, id.equals(hover), false, 0.8f);
    }

    // ── toast de feedback ──────────────────────────────────────

    /** Message de retour encadré : anneau vert si l'action a réussi, rouge sinon. */
    private static void toast(com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource b,
                              org.joml.Matrix4f m, String msg, int w) {
        boolean ok = AltarView.messageOk();
        int c = ok ? 0x7BD88F : 0xE5484D;
        HoloDraw.roundRect(m, 0, 0, w, 16, 6, 0f, HoloDraw.argb(0xDC, 0x1C1B22), HoloDraw.argb(0xE4, 0x121116));
        HoloDraw.roundRect(m, 0, 0, w, 16, 6, 0f, HoloDraw.argb(0xDC, 0x1C1B22), HoloDraw.argb(0xE4, 0x121116), true);
        // The ring is green when AltarView reports success and red otherwise, and the text tint
        // follows the same flag.
        HoloDraw.ring(m, 0, 0, w, 16, 6, 1.0f, 0.25f, HoloDraw.argb(0xFF, c), HoloDraw.argb(0xB0, c));
        HoloDraw.textCenter(pose, b, Component.literal(msg), w / 2f, 5, 0.7f, ok ? 0xDFF5D0 : 0xF5D0C8);
    }

}

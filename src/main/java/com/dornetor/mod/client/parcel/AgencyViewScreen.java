/*
 * Flies a client-side camera over a parcel offered by the server and shows its details in a panel
 * on the right. `open` and `read` turn the JSON payload into grid bounds and start-zone flags, and
 * `target` picks a fixed vantage point. `pose` eases the camera toward that point, and `camera`
 * exposes the result each frame. The static `current`, set in `init` and cleared in `removed`, is
 * shared by the instance and the static hooks `camera`, `renderWorld`, `bought` and `end`.
 * Navigation, purchase and back are sent through `StoryClient`. After `bought`, a stamp plays, the
 * camera glides back to the player's eyes, and `tick` closes the screen.
 */
package com.dornetor.mod.client.parcel;

import com.dornetor.mod.client.kit.KitGui;
import com.dornetor.mod.client.screen.widget.WynxusStyle;
import com.dornetor.mod.client.story.StoryClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * Vue de l'agence : la caméra se place au-dessus de la parcelle, les terrains
 * de départ sont surlignés au sol et le panneau à droite en donne le détail.
 */
public class AgencyViewScreen extends Screen {

    /**
     * Set only in `init`, so the static hooks see nothing until `setScreen` has run `init`.
     * Cleared by `removed` and `end`.
     */
    private static AgencyViewScreen current;

    /** Vrai tant qu'une vue d'agence est ouverte. */
    public static boolean cameraActive() { return current != null; }

    private JsonObject data;
    private JsonObject parcel;
    /**
     * `x0`, `z0`, `w` and `h` are in 16-block cells. `ground` is the Y used to frame the camera
     * and as a fallback surface height.
     */
    private int x0, z0, w, h, ground;
    /**
     * One flag per cell, indexed row-major as bz * w + bx. A flag is true where the cell is part
     * of the starting zone.
     */
    private boolean[] start;
    /**
     * One surface height per block, (w*16) by (h*16), indexed z * W + x. Rebuilt by `renderWorld`
     * when null or more than a second older than `heightsAt`.
     */
    private int[] heights;
    private long heightsAt;

    /* --- caméra --- */
    private Vec3 from, to;
    /**
     * `from` and `to` are the slide endpoints. `slideAt` is the slide start time, and `slideMs` is
     * its length: 650 for the first approach, 480 when switching parcels.
     */
    private float fromYaw, fromPitch, toYaw, toPitch;
    private long slideAt;
    private int slideMs = 650;

    /** Animation de vente : le sceau apparaît, puis la caméra revient au joueur. */
    private boolean outro;
    private long boughtAt;
    private boolean stampSound;

    /** Évite d'envoyer « agency.back » quand la fermeture ne vient pas du joueur. */
    private boolean closedByServer;

    /**
     * Hit rectangle of a panel button, recorded while drawing and tested in `mouseClicked`.
     */
    private record Btn(int x, int y, int w, int h, Runnable run) {}
    private final List<Btn> btns = new ArrayList<>();

    private static final int PANEL_W = 176;
    private static final int CREAM  = 0xFFF3E6CF;
    private static final int DIM    = 0xFFA8A29A;
    private static final int GREEN  = 0xFF7BD88F;
    private static final int RED    = 0xFFE8806A;
    private static final int ORANGE = 0xFFFFAF05;

    /**
     * Captures the player's eyes and rotation as the slide's starting pose, so a player must
     * exist; `open` checks this.
     */
    private AgencyViewScreen() {
        super(Component.literal("Agence immobilière"));
        var mc = Minecraft.getInstance();
        from = mc.player.getEyePosition();
        fromYaw = mc.player.getYRot();
        fromPitch = mc.player.getXRot();
    }

    /**
     * Calls `read` before `setScreen`, so `data` is filled before the first render. When this view
     * is already showing, only the data is replaced and the camera continues from where it is.
     */
    public static void open(JsonObject o) {
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // Déjà dans la vue (changement de parcelle) : on met simplement à jour.
        AgencyViewScreen s = mc.screen instanceof AgencyViewScreen ours ? ours : null;
        if (s == null) {
            s = new AgencyViewScreen();
            s.read(o);
            mc.setScreen(s);
        } else {
            s.read(o);
        }
    }

    /** Achat validé : on joue le sceau de vente et on rend la main à la fin. */
    public static void bought(JsonObject o) {
        // Ignored when no view is open. Clearing `stampSound` makes `renderStamp` play the anvil
        // sound on its first frame.
        if (current == null) return;
        current.outro = true;
        current.boughtAt = System.currentTimeMillis();
        current.stampSound = false;
    }

    /** Fermeture demandée par le serveur : on retire la vue sans le rappeler. */
    public static void end() {
        var mc = Minecraft.getInstance();
        // The screen is only closed if it is still displayed. `closedByServer` keeps `onClose`
        // from sending "agency.back". `current` is cleared either way.
        if (current != null && mc.screen == current) {
            current.closedByServer = true;
            current.onClose();
        }
        current = null;
    }

    private void read(JsonObject o) {
        this.data = o;
        JsonObject p = o.getAsJsonObject("p");
        // `moved` is true on the first read or when the parcel id changes. A payload with the same
        // id refreshes the data and flags but does not restart the camera.
        boolean moved = parcel == null || p.get("id").getAsInt() != parcel.get("id").getAsInt();
        this.parcel = p;
        this.x0 = p.get("x").getAsInt();
        this.z0 = p.get("z").getAsInt();
        this.w = p.get("w").getAsInt();
        this.h = p.get("h").getAsInt();
        this.ground = p.get("ground").getAsInt();

        JsonArray s = p.getAsJsonArray("s");
        start = new boolean[w * h];
        // Bounded by both the grid size and the array length, so missing entries stay false. Only
        // the value 1 marks a start cell.
        for (int i = 0; i < w * h && i < s.size(); i++) start[i] = s.get(i).getAsInt() == 1;

        if (moved) {
            heights = null;
            // `to` being set means a slide already happened. The new slide starts from the pose at
            // this instant (pt 1), so switching parcels mid-slide does not jump back to the
            // player.
            if (to != null) { // déjà en vue : on repart de où la caméra est, pas du saut
                float[] r = new float[2];
                from = pose(r, 1f);
                fromYaw = r[0]; fromPitch = r[1];
                slideMs = 480;
            }
            target();
            slideAt = System.currentTimeMillis();
        }
    }

    /**
     * Places the camera beyond the parcel's min-x, max-z corner, raised in proportion to its
     * larger side. For x0=10, z0=20, w=2, h=1, ground=64: size=32, centre (176, 328), camera
     * (148.96, 93.6, 347.04). Yaw comes from atan2(-dx, dz) plus 9°, and pitch from the height
     * above ground over the horizontal distance, so the camera looks down at the centre.
     */
    private void target() {
        int size = Math.max(w * 16, h * 16);
        double cx = x0 * 16 + w * 16 / 2.0;
        double cz = z0 * 16 + h * 16 / 2.0;
        double ox = x0 * 16 - size * 0.22 - 4;
        double oz = (z0 + h) * 16 + size * 0.22 + 4;
        double oy = ground + size * 0.55 + 12;
        to = new Vec3(ox, oy, oz);
        double dx = cx - ox, dz = cz - oz;
        toYaw = (float) Math.toDegrees(Math.atan2(-dx, dz)) + 9f; // légèrement en biais
        toPitch = (float) Math.toDegrees(Math.atan2(oy - ground, Math.hypot(dx, dz)));
    }

    /**
     * Smoothstep: maps 0→0, 0.5→0.5 and 1→1, with zero slope at both ends so motion starts and
     * stops gently.
     */
    private static float ease(float t) { return t * t * (3 - 2 * t); }

    /**
     * Writes yaw and pitch into the two-slot array and returns the eye position. During the outro
     * the camera holds the target for 1300 ms, then glides for 1900 ms to the player's
     * interpolated eyes, arriving at 3200 ms, before `tick` closes at 3350.
     */
    private Vec3 pose(float[] yawPitch, float pt) {
        long now = System.currentTimeMillis();
        if (outro) {
            // La caméra reste en place, puis glisse vers les yeux du joueur.
            float held = 1300, glide = 1900;
            float t = (now - boughtAt - held) / glide;
            if (t <= 0) { yawPitch[0] = toYaw; yawPitch[1] = toPitch; return to; }
            var p = Minecraft.getInstance().player;
            Vec3 eye0 = p.getEyePosition(pt);
            float k = ease(Mth.clamp(t, 0f, 1f));
            yawPitch[0] = Mth.rotLerp(k, toYaw, p.getViewYRot(pt));
            yawPitch[1] = Mth.lerp(k, toPitch, p.getViewXRot(pt));
            return to.lerp(eye0, k);
        }
        // For example, 325 ms into a 650 ms slide gives t=0.5 and k=0.5, halfway. After `slideMs`
        // the clamp keeps the pose on `to`. `rotLerp` takes the short way round for yaw.
        float t = Mth.clamp((now - slideAt) / (float) slideMs, 0f, 1f);
        float k = ease(t);
        yawPitch[0] = Mth.rotLerp(k, fromYaw, toYaw);
        yawPitch[1] = Mth.lerp(k, fromPitch, toPitch);
        return from.lerp(to, k);
    }

    /** Pose de caméra à appliquer, ou null si le monde a la main. */
    public static Vec3 camera(float[] yawPitch, float pt) {
        var s = current;
        return (s == null || s.to == null) ? null : s.pose(yawPitch, pt);
    }

    @Override
    protected void init() {
        current = this;
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // on laisse voir le monde : c'est là tout l'intérêt du survol
    }

    @Override
    public void tick() {
        // Closes 150 ms after the glide ends. Setting `closedByServer` keeps `onClose` from
        // sending "agency.back" after a purchase.
        if (outro && System.currentTimeMillis() - boughtAt > 3350) {
            closedByServer = true; // c'est nous qui fermons, pas le réseau
            onClose();
        }
    }

    @Override
    public void onClose() {
        // "agency.back" is sent only for a close made by the player, such as Escape or the back
        // button, outside the outro.
        if (!closedByServer && !outro) StoryClient.send("agency.back", new JsonObject());
        super.onClose();
    }

    @Override
    public void removed() {
        // The guard keeps an older instance being removed from clearing a newer view's `current`.
        if (current == this) current = null;
        super.removed();
    }

    /* --------------------------------------------------------- interactions */

    private void nav(int d) {
        // Only the direction, -1 or 1, is sent. The view changes only when a new payload reaches
        // `open`.
        if (outro || data.get("n").getAsInt() < 2) return;
        JsonObject o = new JsonObject(); o.addProperty("d", d);
        StoryClient.send("agency.nav", o);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (outro) return true;
        // `btns` holds the rectangles from the last frame drawn. During the outro it stays empty,
        // and input is swallowed before this loop anyway.
        for (Btn b : btns) if (mx >= b.x && mx < b.x + b.w && my >= b.y && my < b.y + b.h) {
            b.run.run(); click(); return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (outro) return true;
        // Arrow keys and A/D are consumed even when `nav` ignores them, so they never fall through
        // to other screen handling.
        if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_A) { nav(-1); if (data.get("n").getAsInt() >= 2) click(); return true; }
        if (key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_D) { nav(1); if (data.get("n").getAsInt() >= 2) click(); return true; }
        return super.keyPressed(key, scan, mods);
    }

    private static void click() {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
    }

    /* --------------------------------------------------------------- hud */

    private int text(GuiGraphics g, String s, int x, int y, int width, int color, float scale) {
        // The wrap width is divided by the scale so the scaled lines fit `width` on screen. Each
        // line advances by round(10*scale)+1; at 0.8 that is 9 pixels. Returns the y below the
        // last line.
        for (FormattedCharSequence line : font.split(WynxusStyle.wyn(s), Math.round(width / scale))) {
            g.pose().pushPose();
            g.pose().translate(x, y, 0);
            g.pose().scale(scale, scale, 1f);
            g.drawString(font, line, 0, 0, color, true);
            g.pose().popPose();
            y += Math.round(10 * scale) + 1;
        }
        return y;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Cleared before the outro branch, so stamp frames leave no clickable button.
        btns.clear();

        if (outro) {
            renderStamp(g);
            return;
        }

        int pw = PANEL_W;
        int px = width - pw - 6;
        int py = 8;
        int ph = height - 16;
        float k = KitGui.frameK(ph);
        int i = data.get("i").getAsInt(), n = data.get("n").getAsInt();
        KitGui.panel(g, font, px, py, pw, ph, k,
                data.get("kind").getAsString().toUpperCase() + " · " + (i + 1) + " / " + n, null);

        int in = KitGui.inset(k) + 4;
        int x = px + in, tw = pw - in * 2;
        int y = py + KitGui.headerH(k) + 8;

        // En-tête
        String provided = parcel.get("name").getAsString();
        // An empty name falls back to the parcel number.
        y = text(g, provided.isEmpty() ? "Parcelle n°" + parcel.get("id").getAsInt() : provided, x, y, tw, CREAM, 1.1f) + 2;
        String desc = parcel.get("desc").getAsString();
        if (!desc.isEmpty()) y = text(g, "« " + desc + " »", x, y, tw, DIM, 0.8f) + 3;
        y = text(g, w + " × " + h + " terrains de 16 × 16", x, y, tw, DIM, 0.8f) + 4;

        WynxusStyle.separator(g, x, y, tw);
        y += 7;

        // Prix
        long first = parcel.get("priceFirst").getAsLong();
        long next = parcel.get("priceNext").getAsLong();
        long coins = data.get("coins").getAsLong();
        int sc = parcel.get("startCount").getAsInt();

        y = text(g, "Départ : " + sc + " terrain" + (sc > 1 ? "s" : ""), x, y, tw, GREEN, 0.9f);
        y = text(g, first + " pièces", x, y, tw, CREAM, 1.0f) + 2;
        y = text(g, "Ensuite, " + next + " pièces par terrain, en t'agrandissant par les côtés.", x, y, tw, DIM, 0.75f) + 4;

        String wallet = "Tes pièces : " + coins;
        // The wallet turns red when the coins don't cover the starting price.
        y = text(g, wallet, x, y, tw, coins >= first ? CREAM : RED, 0.85f) + 6;

        // Légende
        g.fill(x, y + 1, x + 7, y + 8, 0xFF4CD964);
        text(g, "Zone de départ", x + 11, y, tw - 11, DIM, 0.8f);
        y += 11;
        g.renderOutline(x, y + 1, 7, 7, 0xFFE8E2D4);
        text(g, "Le reste, plus tard", x + 11, y, tw - 11, DIM, 0.8f);
        y += 14;

        String note = data.has("note") ? data.get("note").getAsString() : "";
        if (!note.isEmpty()) text(g, note, x, y, tw, ORANGE, 0.85f);

        // Boutons (en bas)
        int bh = 18;
        // Buttons stack upward from the panel's bottom: back, then previous/next when there are
        // several parcels, then buy or the ownership note.
        int by = py + ph - in - bh;
        button(g, mx, my, x, by, tw, "Retour à l'agence", 0, this::onClose);
        by -= bh + 6;
        if (n > 1) {
            int half = (tw - 6) / 2;
            button(g, mx, my, x, by, half, "‹ Précédente", 0, () -> nav(-1));
            button(g, mx, my, x + half + 6, by, tw - half - 6, "Suivante ›", 0, () -> nav(1));
            by -= bh + 6;
        }
        boolean owned = data.has("owns") && data.get("owns").getAsBoolean();
        if (!owned) {
            // Sends only the parcel id. A confirmed purchase arrives through `bought`.
            button(g, mx, my, x, by, tw, "Acheter · " + first, 1, () -> {
                JsonObject o = new JsonObject(); o.addProperty("id", parcel.get("id").getAsInt());
                StoryClient.send("agency.buy", o);
            });
        } else {
            text(g, "Tu as déjà une parcelle : une seule par habitant.", x, by + 2, tw, DIM, 0.75f);
        }

        super.render(g, mx, my, pt);
    }

    /**
     * Draws the button and records its hit rectangle in the same pass, with a fixed height of 18.
     */
    private void button(GuiGraphics g, int mx, int my, int x, int y, int w, String label, int style, Runnable run) {
        int h = 18;
        boolean hov = mx >= x && mx < x + w && my >= y && my < y + h;
        KitGui.button(g, font, x, y, w, h, label, style, hov, false);
        btns.add(new Btn(x, y, w, h, run));
    }

    /** Le sceau "VENDU !" qui s'abat, puis s'efface. */
    private void renderStamp(GuiGraphics g) {
        // Stamp timeline: sound on the first frame, a drop from scale 6 to 3 over 220 ms, full
        // opacity until 1300 ms, then a fade until 2200 ms, after which nothing is drawn. At
        // t=1750, fade is 0.5.
        long t = System.currentTimeMillis() - boughtAt;
        if (!stampSound) {
            stampSound = true;
            Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.ANVIL_LAND, 1.5f, 0.35f));
        }
        if (t > 2200) return;

        float drop = Mth.clamp(t / 220f, 0f, 1f);
        float k = ease(drop);
        float fade = t < 1300 ? 1f : 1f - Mth.clamp((t - 1300) / 900f, 0f, 1f);
        float scale = Mth.lerp(k, 6f, 3f);
        // The alpha goes in the top byte and is OR'ed with each RGB constant below. The inner fill
        // caps its own alpha at 192.
        int a = (int) (fade * 255) << 24;

        Component s = WynxusStyle.wyn("VENDU !");
        int tw = font.width(s);

        g.pose().pushPose();
        g.pose().translate(width / 2f, height / 2.6f, 0);
        g.pose().mulPose(Axis.ZP.rotationDegrees(-12f));
        g.pose().scale(scale, scale, 1f);
        int bw = tw + 10, bh = 14;
        g.fill(-bw / 2 - 1, -bh / 2 - 1, bw / 2 + 1, bh / 2 + 1, a | 0xB22A1A);
        g.fill(-bw / 2, -bh / 2, bw / 2, bh / 2, (int) (192f * fade) << 24 | 0x1A0E0A);
        g.drawString(font, s, -tw / 2, -4, a | 0xE84A3A, false);
        g.pose().popPose();
    }

    /* ----------------------------------------------------------- monde 3D */

    /**
     * Les cases de la surface, projetées à plat sur le relief du terrain.
     */
    static void renderWorld(PoseStack pose, MultiBufferSource.BufferSource buf) {
        AgencyViewScreen s = current;
        if (s == null || s.parcel == null) return;

        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        int W = s.w * 16, H = s.h * 16;
        long now = System.currentTimeMillis();

        // The heightmap is sampled at most once a second. Columns at or below the minimum build
        // height, as returned for chunks not yet received, fall back to `ground`.
        if (s.heights == null || now - s.heightsAt > 1000) {
            s.heights = new int[W * H];
            s.heightsAt = now;
            for (int z = 0; z < H; z++)
                for (int x = 0; x < W; x++) {
                    int T = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                            s.x0 * 16 + x, s.z0 * 16 + z);
                    if (T <= mc.level.getMinBuildHeight()) T = s.ground; // chunk pas encore reçu
                    s.heights[z * W + x] = T;
                }
        }

        VertexConsumer vc = buf.getBuffer(RenderType.debugQuads());
        Matrix4f m = pose.last().pose();
        // Oscillates between 0.5 and 1.0, with a period of about 1885 ms (2π × 300).
        float pulse = 0.75f + 0.25f * Mth.sin(now / 300f);

        for (int bz = 0; bz < s.h; bz++)
            for (int bx = 0; bx < s.w; bx++) {
                boolean startCell = s.start[bz * s.w + bx];
                for (int lz = 0; lz < 16; lz++)
                    for (int lx = 0; lx < 16; lx++) {
                        // `border` marks blocks on the edge of their 16×16 cell. `outSide` marks
                        // blocks on the parcel's outer edge.
                        boolean border = lx == 0 || lz == 0 || lx == 15 || lz == 15;
                        boolean outSide = (bx == 0 && lx == 0) || (bz == 0 && lz == 0)
                                || (bx == s.w - 1 && lx == 15) || (bz == s.h - 1 && lz == 15);
                        float r, gr, b, a;
                        // Start cells are tinted entirely, pulsing and brighter on their border.
                        // Elsewhere the parcel edge gets a strong outline, inner cell edges faint
                        // lines, and interior blocks are skipped.
                        if (startCell) {
                            r = 0.30f; gr = 0.85f; b = 0.40f;
                            a = border ? 0.62f * pulse : 0.38f * pulse;
                        } else if (outSide) {
                            r = 0.95f; gr = 0.92f; b = 0.85f;
                            a = 0.55f;
                        } else if (border) {
                            r = 0.95f; gr = 0.92f; b = 0.85f;
                            a = 0.16f;
                        } else continue;

                        int X = bx * 16 + lx, Z = bz * 16 + lz;
                        // Raised 0.04 above the surface so the quad does not z-fight with the
                        // ground.
                        float y = s.heights[Z * W + X] + 0.04f;
                        float wx = s.x0 * 16 + X, wz = s.z0 * 16 + Z;
                        vc.addVertex(m, wx, y, wz).setColor(r, gr, b, a);
                        vc.addVertex(m, wx, y, wz + 1).setColor(r, gr, b, a);
                        vc.addVertex(m, wx + 1, y, wz + 1).setColor(r, gr, b, a);
                        vc.addVertex(m, wx + 1, y, wz).setColor(r, gr, b, a);
                    }
            }
        // Flushes the batch immediately, so the quads draw with the current pose.
        buf.endBatch(RenderType.debugQuads());
    }
}

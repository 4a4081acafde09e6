/*
 * Shows one parcel from a top-down camera, with a side panel explaining what is on screen. Server
 * data comes in as a JsonObject through open, and read unpacks it into grid arrays that render,
 * pick and renderWorld all index as j*w+i. While the screen is open, the static current lets
 * outside code call camera and renderWorld. Each render rebuilds the list of clickable Btn
 * rectangles that mouseClicked hit-tests. A move mode lays a rotatable shape over the grid and
 * checks that it fits before a parcel.move request is sent.
 */
package com.dornetor.mod.client.parcel;

import com.dornetor.mod.client.kit.KitGui;
import com.dornetor.mod.client.screen.widget.WynxusStyle;
import com.dornetor.mod.client.story.StoryClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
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

import org.lwjgl.glfw.GLFW;

/**
 * Inspection d'une parcelle : une caméra vue du dessus posée sur la parcelle,
 * et un panneau qui explique ce que tu vois : la légende des couleurs, la fiche
 * du chunk choisi et les boutons d'achat. Tes pièces sont rappelées à chaque fois.
 */
public class ParcelViewScreen extends Screen {

    /** La caméra n'est posée que pendant cet écran de parcelle. */
    private static ParcelViewScreen current;

    /**
     * True only between init and removed of a live screen. camera reads current without a null
     * check, so callers should test this first.
     */
    public static boolean cameraActive() {
        return current != null;
    }

    /**
     * Width of the right-hand panel in GUI pixels. init, pick and mouseScrolled use it to split
     * the screen into the map area and the panel area.
     */
    private static final int PANEL_W = 170;

    /**
     * Last server object. render reads fields such as name, desc, owner, mine, forSale, count,
     * coins and priceFirst from it every frame, so they must be present.
     */
    private JsonObject d;
    private int id;
    /**
     * Chunk coordinates of the parcel's north-west corner; multiplied by 16 they give block
     * coordinates.
     */
    private int x0;
    private int z0;
    /**
     * Parcel size in chunks along x (w) and z (h); the cells and start arrays hold w*h entries.
     */
    private int w;
    private int h;
    /**
     * Y level used as the ground plane for the camera height in init and for the picking plane in
     * pick.
     */
    private int ground;
    /**
     * Per-chunk state, row-major at j*w+i: 0 not yet buyable, 1 yours, 2 buyable, 3 another
     * owner's, as the panel texts show.
     */
    private int[] cells;
    /**
     * Marks the chunks of the start zone, which a move target must touch.
     */
    private boolean[] start;

    // caméra (position cible), vers laquelle on arrive en douceur
    private double camX;
    /**
     * camX/camY/camZ is the final top-down position set in init; camera blends toward it from the
     * from* pose.
     */
    private double camY;
    private double camZ;
    /**
     * The player's eye pose when the screen opened, used as the start of the glide.
     */
    private double fromX;
    private double fromY;
    private double fromZ;
    private float fromPitch;
    private float fromYaw;
    /**
     * FOV read in init and reused by pick, so the mouse projection matches the framing.
     */
    private float fov;
    /**
     * Opening time in milliseconds; progress measures the 550 ms glide from here.
     */
    private long openAt;
    /**
     * Cached surface height for every block column of the parcel, W*H entries. read sets it to
     * null so the next renderWorld samples it again.
     */
    private int[] heights;

    /**
     * -1 means no cell. hover follows the mouse and sel is set by a click; render prefers the
     * selection when there is one.
     */
    private int hoverI = -1;
    private int hoverJ = -1;
    private int selI = -1;
    private int selJ = -1;
    /**
     * Cleared at the start of every render and refilled by button, so clicks always test against
     * the last frame's layout.
     */
    private final List<Btn> btns = new ArrayList<>();
    private String note = "";

    /**
     * A clickable rectangle; button has already trimmed y and h to the visible part of the scroll
     * area.
     */
    private record Btn(int x, int y, int w, int h, Runnable run) {
    }

    private ParcelViewScreen(JsonObject o) {
        super(Component.literal("Parcelle"));
        // read runs after super(), so field initializers such as moveCells already exist when it
        // fills them.
        read(o);
        // Point de départ = là où le joueur regarde déjà. On en repart pour
        // arriver sur la parcelle.
        var p = Minecraft.getInstance().player;
        // open has already checked that the player is non-null, so the eye pose can be read
        // directly.
        var eye = p.getEyePosition();
        fromX = eye.x;
        fromY = eye.y;
        fromZ = eye.z;
        fromPitch = p.getXRot();
        fromYaw = p.getYRot();
        // Starting the clock here is what makes progress begin the glide at 0.
        openAt = System.currentTimeMillis();
    }

    public static void open(JsonObject o) {
        // Needs a player for the starting camera pose; without one the request is ignored.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        // If the same parcel is already shown, it is refreshed in place. The camera flight,
        // selection, scroll and move placement are kept rather than restarted.
        if (mc.screen instanceof ParcelViewScreen s && s.id == o.get("id").getAsInt()) {
            s.read(o);
            return;
        }
        mc.setScreen(new ParcelViewScreen(o));
    }

    /**
     * Expects id, x, z, w, h and ground, plus arrays c and s with at least w*h entries. note, move
     * and role are optional.
     */
    private void read(JsonObject o) {
        this.d = o;
        this.id = o.get("id").getAsInt();
        this.x0 = o.get("x").getAsInt();
        this.z0 = o.get("z").getAsInt();
        this.w = o.get("w").getAsInt();
        this.h = o.get("h").getAsInt();
        this.ground = o.get("ground").getAsInt();
        JsonArray c = o.getAsJsonArray("c");
        JsonArray s = o.getAsJsonArray("s");
        cells = new int[w * h];
        start = new boolean[w * h];
        for (int k = 0; k < w * h; k++) {
            cells[k] = c.get(k).getAsInt();
            // The server marks start chunks with 1; any other value is treated as not a start
            // chunk.
            start[k] = s.get(k).getAsInt() == 1;
        }
        note = o.has("note") ? o.get("note").getAsString() : "";
        // A smaller parcel can leave the kept selection or hover outside the new grid.
        if (selI >= w || selJ >= h) {
            selI = -1;
            selJ = -1;
        }
        if (hoverI >= w || hoverJ >= h) {
            hoverI = -1;
            hoverJ = -1;
        }
        // Position or size may have changed, so the height cache is dropped and rebuilt on the
        // next world render.
        heights = null;
        // Cases de la parcelle qu'on peut déménager ici, si le serveur en propose une.
        moveCells.clear();
        if (o.has("move")) {
            for (JsonElement e : o.getAsJsonObject("move").getAsJsonArray("cells")) {
                JsonArray a = e.getAsJsonArray();
                moveCells.add(new int[]{a.get(0).getAsInt(), a.get(1).getAsInt()});
            }
        }
        // Plus rien à déménager : on sort du mode déménagement.
        if (moveCells.isEmpty()) {
            // An active move mode would otherwise keep drawing a shape with no cells.
            moveMode = false;
        }
        if (!"owner".equals(o.has("role") ? o.get("role").getAsString() : "")) {
            // Only an owner can have a pending sell confirmation. A role change from the server
            // clears it so the confirm button cannot linger.
            confirmSell = false;
        }
    }

    @Override
    protected void init() {
        // init also runs on resize, so current and the framing are recomputed for the new window
        // size.
        current = this;
        Minecraft mc = Minecraft.getInstance();
        fov = mc.options.fov().get();
        double tanV = Math.tan(Math.toRadians(fov) / 2.0);
        double aspect = (double) width / (double) height;
        // cadrer dans la zone de GAUCHE (le panneau est à droite) : on vise
        // le centre de cette zone, pas celui de l'écran
        double half = Math.max(w, h) * 16.0 / 2.0 + 10.0;
        // Distance at which that half-extent fills the vertical or horizontal half-angle,
        // whichever needs more room, plus 5%. With FOV 70 (tanV≈0.700) and a 16:9 aspect:
        // max(60.0, 33.7)*1.05 ≈ 63 blocks.
        double dist = Math.max(half / tanV, half / (tanV * aspect)) * 1.05;
        // Never closer than 24 blocks above the ground, even for tiny parcels.
        camY = ground + Math.max(24.0, dist);
        // 85 is half of PANEL_W. Moving the camera east by the world width of 85 GUI pixels puts
        // the parcel centre at width/2-85, the middle of the area left of the panel. This matches
        // the inverse mapping in pick.
        double shift = (85.0 / ((double) width / 2.0)) * tanV * aspect * (camY - ground);
        // Parcel centre in block coordinates plus the shift; camZ needs none because the panel
        // only takes horizontal space.
        camX = (x0 + w / 2.0) * 16.0 + shift;
        camZ = (z0 + h / 2.0) * 16.0;
    }

    /** 0 → 1 entre "là où tu regardes" et "la parcelle". */
    private float progress() {
        // Linear 0→1 over 550 ms, held at 1 afterwards.
        return Mth.clamp((System.currentTimeMillis() - openAt) / 550.0f, 0f, 1f);
    }

    private static float ease(float t) {
        // Smoothstep: 0 and 1 stay fixed and the motion slows at both ends. For example t=0.25
        // gives 0.15625 and t=0.5 gives 0.5.
        return t * t * (3f - 2f * t);
    }

    /** Position de la caméra ; remplit rot avec le yaw et le pitch. */
    public static Vec3 camera(float[] rot) {
        // current is read once into a local; it must be non-null, see cameraActive.
        ParcelViewScreen s = current;
        float t = ease(s.progress());
        // rotLerp turns through the shorter angle, so a player facing south-east does not spin
        // almost a full turn.
        rot[0] = Mth.rotLerp(t, s.fromYaw, 180f); // regarde vers le nord
        rot[1] = Mth.lerp(t, s.fromPitch, 90f);   // caméra vue du dessus
        return new Vec3(Mth.lerp(t, s.fromX, s.camX), Mth.lerp(t, s.fromY, s.camY), Mth.lerp(t, s.fromZ, s.camZ));
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the screen, so the world and the overlay stay live.
        return false;
    }

    /**
     * Left empty on purpose: the default dimmed background would cover the 3D view.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // rien par-dessus la vue 3D
    }

    @Override
    public void removed() {
        // Cleared only when still this instance, so a newer ParcelViewScreen whose init already
        // set current is not lost.
        if (current == this) {
            current = null;
        }
        super.removed();
    }

    // ===== survol / clic sur la parcelle =====

    private int[] pick(double mx, double my) {
        // Returns null during the glide, when the camera is not yet at camX/camY/camZ and the
        // projection below would be wrong. Also returns null over the panel and its 8-pixel
        // margin.
        if (progress() < 1f || mx > width - PANEL_W - 8) {
            return null; // pas de sélection pendant le vol, ni sur le panneau
        }
        double tanV = Math.tan(Math.toRadians(fov) / 2.0);
        double aspect = (double) width / (double) height;
        // Mouse position in normalized device coordinates, -1..1, with ny positive upward.
        double nx = 2.0 * mx / width - 1.0;
        double ny = 1.0 - 2.0 * my / height;
        // Height of the camera above a plane one block over the ground, the depth at which the ray
        // is cut.
        double dd = camY - ground - 1.0; // plan légèrement au-dessus du sol
        // Straight-down view facing north: screen right is +x (east) and screen up is -z (north),
        // hence the minus sign on wz.
        double wx = camX + nx * tanV * aspect * dd;
        double wz = camZ - ny * tanV * dd;
        // Block coordinates to a local chunk index. Example: at screen centre wx=camX, which
        // already includes the east shift, so the cell picked lies east of the parcel centre.
        int i = Mth.floor(wx / 16.0) - x0;
        int j = Mth.floor(wz / 16.0) - z0;
        // Points outside the parcel return null.
        return i < 0 || j < 0 || i >= w || j >= h ? null : new int[]{i, j};
    }

    // ===== déménagement =====

    private boolean moveMode;
    /** Cases de la parcelle qu'on quitte, (0,0) = coin nord-ouest, venant du serveur. */
    private final List<int[]> moveCells = new ArrayList<>();
    /**
     * Quarter turns 0–3; DIRS[rot] and the gold band in renderWorld use the same numbering.
     */
    private int rot;
    /** Coin nord-ouest de ta figure sur la nouvelle parcelle (peut dépasser). */
    private int ai = -1;
    /**
     * Set to -1000 when move mode starts; ghost and renderWorld treat anything at or below -64 as
     * not yet anchored.
     */
    private int aj = -1;
    /** Une fois posée, elle ne suit plus la souris ; un autre clic la repose ailleurs. */
    private boolean placed;

    @Override
    public void mouseMoved(double mx, double my) {
        // Hover is always updated. Before placement, the move shape follows the cursor as well.
        int[] c = pick(mx, my);
        hoverI = c == null ? -1 : c[0];
        hoverJ = c == null ? -1 : c[1];
        if (moveMode && !placed && c != null) {
            anchorAt(c[0], c[1]);
        }
    }

    /** La figure après rotation, autour de son coin nord-ouest. */
    private List<int[]> rotated() {
        // Bounding box of the unrotated shape. An empty shape yields 0×0 and an empty result.
        int bw = 0;
        int bh = 0;
        for (int[] c : moveCells) {
            bw = Math.max(bw, c[0] + 1);
            bh = Math.max(bh, c[1] + 1);
        }
        List<int[]> out = new ArrayList<>();
        for (int[] c : moveCells) {
            int a = c[0];
            int b = c[1];
            int ri = a;
            int rj = b;
            // Every mapping keeps cells inside a box starting at (0,0). At rot 1 the original
            // north row (b=0) goes to column bh-1, the east side; this is why DIRS[1] is "l'est".
            // Example: cells (0,0),(1,0) with bw=2, bh=1 become (0,0),(0,1), a vertical bar.
            if (rot == 1) {
                ri = bh - 1 - b;
                rj = a;
            } else if (rot == 2) {
                ri = bw - 1 - a;
                rj = bh - 1 - b;
            } else if (rot == 3) {
                ri = b;
                rj = bw - 1 - a;
            }
            out.add(new int[]{ri, rj});
        }
        return out;
    }

    private int[] rotatedSize() {
        // Recomputed from the rotated cells, so width and height swap at rot 1 and 3.
        int rw = 0;
        int rh = 0;
        for (int[] c : rotated()) {
            rw = Math.max(rw, c[0] + 1);
            rh = Math.max(rh, c[1] + 1);
        }
        return new int[]{rw, rh};
    }

    /** Centre ta figure sous le curseur (et la garde à peu près sur la parcelle). */
    private void anchorAt(int i, int j) {
        // Centres on the cursor: with a rotated width of 3 and i=5, ai=4, covering columns 4–6.
        int[] sz = rotatedSize();
        ai = i - sz[0] / 2;
        aj = j - sz[1] / 2;
        if (sz[0] <= w) {
            // Clamped only when the shape fits. A shape wider than the parcel stays off-grid, and
            // moveProblem then reports the overflow.
            ai = Mth.clamp(ai, 0, w - sz[0]); // si elle tient, on ne la laisse pas en sortir
        }
        if (sz[1] <= h) {
            aj = Mth.clamp(aj, 0, h - sz[1]);
        }
    }

    /** Vrai si la case (i,j) tombe sous ta figure telle qu'elle est en ce moment. */
    private boolean ghost(int i, int j) {
        // Nothing is ghosted outside move mode or before the first anchor.
        if (!moveMode || ai < -64) {
            return false;
        }
        for (int[] c : rotated()) {
            if (ai + c[0] == i && aj + c[1] == j) {
                return true;
            }
        }
        return false;
    }

    private void rotate() {
        // The & 3 wraps 3 back to 0.
        rot = (rot + 1) & 3;
        if (placed || hoverI >= 0) {
            // A placed shape is re-anchored around ai/aj plus half of its new rotated size. An
            // unplaced one is re-centred under the hover cell. With neither, only rot changes.
            anchorAt(placed ? ai + rotatedSize()[0] / 2 : hoverI, placed ? aj + rotatedSize()[1] / 2 : hoverJ);
        }
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // R rotates only in move mode; other keys, including Escape, keep their default handling.
        if (moveMode && key == GLFW.GLFW_KEY_R) {
            rotate();
            click();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Buttons are tested first, using the rectangles from the last render.
        for (Btn b : btns) {
            if (mx >= b.x && mx < b.x + b.w && my >= b.y && my < b.y + b.h) {
                b.run.run();
                click();
                return true;
            }
        }
        int[] c = pick(mx, my);
        // In move mode a click on the parcel fixes the shape there; it does not select a chunk.
        if (c != null && moveMode) {
            // On pose la figure ici : elle ne suit plus la souris.
            anchorAt(c[0], c[1]);
            placed = true;
            click();
            return true;
        }
        // Clicks outside the parcel fall through without clearing the selection.
        if (c != null) {
            selI = c[0];
            selJ = c[1];
            click();
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    private static void click() {
        // Plays the standard UI click sound, also used for the R key and for map clicks.
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
    }

    // ===== HUD =====

    private static final int CREAM = 0xFFF3E6CF;
    private static final int GOLD = 0xFFE2B062;
    private static final int DIM = 0xFFA8A29A;
    private static final int GREEN = 0xFF7BD88F;
    private static final int RED = 0xFFE8806A;
    private static final int ORANGE = 0xFFFFAF05;

    /** Texte au style Wynxus. */
    private static Component wyn(String t) {
        return WynxusStyle.wyn(t);
    }

    private int text(GuiGraphics g, String t, int x, int y, int w, int col, float sc) {
        // Wraps at w/sc in unscaled font units so the scaled lines fit w. At w=140 and sc=0.75,
        // wrapping happens at 187.
        for (FormattedCharSequence line : font.split(wyn(t), Math.round(w / sc))) {
            g.pose().pushPose();
            g.pose().translate(x, y, 0);
            g.pose().scale(sc, sc, 1f);
            g.drawString(font, line, 0, 0, col, true);
            g.pose().popPose();
            // Line step is round(10*sc)+1, so 9 px at 0.8. The returned y lies just below the last
            // line.
            y += Math.round(10 * sc) + 1;
        }
        return y;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Must come before any button call, since button appends to this list.
        btns.clear();
        int pw = PANEL_W;
        int px = width - pw - 6;
        int py = 8;
        int ph = height - 16;
        float k = KitGui.frameK(ph);
        String name = d.get("name").getAsString();
        KitGui.panel(g, font, px, py, pw, ph, k, name.isEmpty() ? "PARCELLE N°" + id : name.toUpperCase(), null);

        int in = KitGui.inset(k) + 4;
        int tx = px + in;
        int tw = pw - 2 * in - 4;
        int bh = 18;
        // The two fixed bottom buttons (18 px each plus gaps) sit outside the scrolling area,
        // which ends at cb.
        int by = py + ph - in - 2 * bh - 8; // boutons fixes en bas, contenu qui scrolle au-dessus
        int ct = py + KitGui.headerH(k) + 2, cb = by - 6;
        // Kept for button and mouseScrolled, which run outside this layout code.
        clipTop = ct;
        clipBot = cb;
        // contentH comes from the previous frame because it is only measured at the end. On the
        // first frame it is 0, so there is no scroll yet.
        int maxScroll = Math.max(0, contentH - (cb - ct));
        scroll = Mth.clamp(scroll, 0, maxScroll);
        g.enableScissor(px, ct, px + pw, cb);
        // While this is true, button trims its hit boxes to ct..cb.
        clipping = true;
        // Content is drawn shifted up by the scroll offset; the scissor hides what falls outside.
        int y = ct + 6 - scroll;

        String desc = d.get("desc").getAsString();
        if (!desc.isEmpty()) {
            y = text(g, desc, tx, y, tw, DIM, 0.8f) + 3;
        }
        String owner = d.get("owner").getAsString();
        boolean mine = d.get("mine").getAsBoolean();
        // An unowned parcel shows its sale status; an owned one shows whether it is the player's.
        String who = owner.isEmpty()
                ? (d.get("forSale").getAsBoolean() ? "À VENDRE" : "PAS ENCORE EN VENTE")
                : (mine ? "À TOI" : "PARCELLE DE " + owner.toUpperCase());
        y = text(g, who, tx, y, tw, owner.isEmpty() ? GREEN : (mine ? ORANGE : RED), 1.0f) + 2;
        // Parcelle remise en vente avec une maison : on le signale ici, le choix
        // se fait dans la section d'achat ci-dessous.
        if (d.has("resold") && d.get("resold").getAsBoolean()) {
            y = text(g, "Avec la maison de " + d.get("builtBy").getAsString()
                    + " (ou remise à neuf, au choix)", tx, y, tw, GREEN, 0.75f) + 2;
        }
        int cnt = d.get("count").getAsInt();
        y = text(g, w + " × " + h + " chunks · " + cnt + " acheté" + (cnt > 1 ? "s" : ""), tx, y, tw, DIM, 0.8f);
        y = text(g, "Tes pièces : " + d.get("coins").getAsLong(), tx, y, tw, CREAM, 0.8f) + 6;

        WynxusStyle.separator(g, tx, y, tw);
        y += 6;
        // légende des couleurs (ce qu'on regarde aussi là-haut)
        int[] legC = {0xFFFFB000, 0xFF4CD964, 0xFF8A8A92};
        String[] legT = {"À toi / tes colocataires", "Achetable maintenant", "Pas encore achetable"};
        for (int i = 0; i < legC.length; i++) {
            g.fill(tx, y + 1, tx + 7, y + 8, legC[i]);
            text(g, legT[i], tx + 11, y, tw - 11, DIM, 0.8f);
            y += 11;
        }
        y += 4;
        WynxusStyle.separator(g, tx, y, tw);
        y += 7;

        // A clicked chunk keeps its sheet while the mouse wanders; otherwise the hovered one is
        // shown.
        int si = selI >= 0 ? selI : hoverI;
        int sj = selI >= 0 ? selJ : hoverJ;
        if (moveMode) {
            y = moving(g, mx, my, tx, y, tw);
        } else if (si >= 0) {
            int st = cells[sj * w + si];
            // Displayed coordinates are 1-based.
            y = text(g, "CHUNK " + (si + 1) + ", " + (sj + 1) + (start[sj * w + si] ? " · DÉPART" : ""), tx, y, tw, CREAM, 0.9f);
            y = text(g, st == 1 ? "À toi" : st == 2 ? "Achetable" : st == 3 ? "À " + owner : "Pas encore achetable",
                    tx, y, tw, st == 1 ? ORANGE : st == 2 ? GREEN : st == 3 ? RED : DIM, 0.85f) + 2;
            if (st == 0) {
                y = text(g, owner.isEmpty()
                        ? "On commence par la zone de départ."
                        : "Achète d'abord un chunk qui le touche par un côté.", tx, y, tw, DIM, 0.75f);
            }
            // Parcelle revendue : on choisit de garder la maison ou de la remettre à neuf.
            if (st == 2 && selI >= 0 && owner.isEmpty()
                    && d.has("resold") && d.get("resold").getAsBoolean()) {
                long price = d.get("priceFirst").getAsLong();
                // Copies into effectively final locals so the lambdas can capture them.
                int bi = si, bj = sj;
                y = text(g, "Garde la maison de " + d.get("builtBy").getAsString()
                        + ", ou reprends la parcelle comme au tout début.", tx, y + 2, tw, DIM, 0.75f);
                y = button(g, mx, my, tx, y + 4, tw, "Telle quelle · " + price, 1, () -> buy(bi, bj, false));
                // Remise à neuf seulement si le serveur la permet.
                if (d.get("canFresh").getAsBoolean()) {
                    y = button(g, mx, my, tx, y, tw, "Remise à neuf · " + price, 0, () -> buy(bi, bj, true));
                }
            } else if (st == 2 && selI >= 0) {
                // The first purchase costs priceFirst; later ones cost priceNext. "Acheter le
                // départ" appears only when no one owns the parcel yet and the start zone has more
                // than one chunk.
                long price = owner.isEmpty() ? d.get("priceFirst").getAsLong() : d.get("priceNext").getAsLong();
                String label = (owner.isEmpty() && d.get("startCount").getAsInt() > 1) ? "Acheter le départ" : "Acheter";
                int bi = si, bj = sj;
                // Same request as buy, without the fresh property.
                y = button(g, mx, my, tx, y + 4, tw, label + " · " + price, 1, () -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", id);
                    o.addProperty("cx", x0 + bi);
                    o.addProperty("cz", z0 + bj);
                    StoryClient.send("parcel.buy", o);
                });
            }
        } else {
            y = text(g, "Clique sur un chunk pour voir sa fiche.", tx, y, tw, DIM, 0.8f);
        }

        if (!note.isEmpty()) {
            y = text(g, note, tx, y + 4, tw, ORANGE, 0.85f);
        }
        // Déménagement proposé : ta parcelle actuelle peut venir ici.
        if (!moveMode && !moveCells.isEmpty()) {
            JsonObject mv = d.getAsJsonObject("move");
            WynxusStyle.separator(g, tx, y + 4, tw);
            y = text(g, "DÉMÉNAGER ICI", tx, y + 10, tw, CREAM, 0.9f) + 1;
            y = text(g, "Ta parcelle " + mv.get("label").getAsString()
                            + " (" + mv.get("n").getAsInt() + " terrain" + (mv.get("n").getAsInt() > 1 ? "s" : "")
                            + ") vient avec toi : tes constructions sont recopiées ici, l'ancienne repart en vente, remise à neuf.",
                    tx, y, tw, DIM, 0.75f);
            // Entering move mode resets the rotation, clears placement and the selection, and sets
            // the -1000 sentinel. No shape is drawn until the mouse first crosses the parcel.
            y = button(g, mx, my, tx, y + 4, tw, "Acheter et déplacer · " + d.get("priceFirst").getAsLong(), 1, () -> {
                moveMode = true;
                placed = false;
                rot = 0;
                ai = -1000;
                aj = -1000;
                selI = -1;
                selJ = -1;
            });
        }

        y = colocation(g, mx, my, tx, y + 8, tw);
        // y+scroll gives the unscrolled end. With ct=40, scroll=30 and a final y of 300: contentH
        // = 300+30+6-40 = 296.
        contentH = (y + scroll) + 6 - ct; // hauteur totale du contenu (avant clip)
        clipping = false;
        g.disableScissor();
        // indicateur de scroll
        if (maxScroll > 0) {
            int track = cb - ct;
            // The thumb length is proportional to track/contentH, at least 14 px. With track=200
            // and contentH=400 it is 100. At scroll=100 of maxScroll=200 it starts 50 px below ct.
            int bar = Math.max(14, track * track / Math.max(1, contentH));
            int bt = ct + (track - bar) * scroll / maxScroll;
            g.fill(px + pw - in + 1, ct, px + pw - in + 3, cb, 0x40FFFFFF);
            g.fill(px + pw - in + 1, bt, px + pw - in + 3, bt + bar, ORANGE);
        }

        // Drawn after clipping is off, so these buttons keep full hit boxes. The toggle passes
        // 300_000L to show, or 0L to hide.
        boolean shown = ParcelViewClient.shown();
        button(g, mx, my, tx, by, tw, shown ? "Cacher les limites" : "Voir les limites en jeu", 0,
                () -> ParcelViewClient.show(shown ? 0L : 300_000L));
        button(g, mx, my, tx, by + bh + 6, tw, "Fermer", 0, this::onClose);

        super.render(g, mx, my, pt);
    }

    private void buy(int i, int j, boolean fresh) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("cx", x0 + i);
        o.addProperty("cz", z0 + j);
        // fresh tells the server which resold variant was picked: true for the remise à neuf
        // button, false for telle quelle.
        o.addProperty("fresh", fresh);
        StoryClient.send("parcel.buy", o);
    }

    /**
     * Indexed by rot; matches where rotated sends the original north side.
     */
    private static final String[] DIRS = {"le nord", "l'est", "le sud", "l'ouest"};

    private int moving(GuiGraphics g, int mx, int my, int tx, int y, int tw) {
        y = text(g, "DÉMÉNAGEMENT", tx, y, tw, CREAM, 0.9f) + 1;
        y = text(g, "Survole la parcelle et clique pour poser ta maison. La bande dorée est le côté nord de ta maison actuelle.", tx, y, tw, DIM, 0.75f) + 2;
        y = text(g, "Le nord de ta maison regardera " + DIRS[rot] + ".", tx, y, tw, ORANGE, 0.8f);
        y = button(g, mx, my, tx, y + 4, tw, "Tourner d'un quart (R)", 0, this::rotate);

        // null means the placement is valid. "" means nothing to judge yet; otherwise it holds the
        // reason to show.
        String why = moveProblem();
        if (placed && why == null) {
            long price = d.get("priceFirst").getAsLong();
            // Confirm exists only for a placed, valid shape. The request carries rot and the
            // anchor; the server's next refresh through read decides what follows.
            y = button(g, mx, my, tx, y, tw, "Confirmer · " + price, 1, () -> {
                JsonObject o = new JsonObject();
                o.addProperty("id", id);
                o.addProperty("rot", rot);
                o.addProperty("ai", ai);
                o.addProperty("aj", aj);
                StoryClient.send("parcel.move", o);
                moveMode = false;
            });
        } else {
            y = text(g, !placed ? "Clique sur la parcelle pour la poser." : why,
                    tx, y, tw, !placed ? DIM : RED, 0.75f) + 2;
        }
        // Cancel only leaves move mode; re-entering through the offer button resets the placement.
        return button(g, mx, my, tx, y, tw, "Annuler", 0, () -> moveMode = false);
    }

    /** Pourquoi la figure ne se pose pas (null = on peut, vide = pas encore placée). */
    private String moveProblem() {
        // Returns "" before the shape has been anchored anywhere, so no error shows up too early.
        if (hoverI < 0 && !placed && ai < 0) {
            return "";
        }
        long m = 0;
        for (int[] c : rotated()) {
            int i = ai + c[0];
            int j = aj + c[1];
            if (i < 0 || j < 0 || i >= w || j >= h) {
                return "Elle dépasse de la parcelle : décale-la ou tourne-la.";
            }
            // Each cell k maps to bit k of a long, so the check relies on w*h being at most 64. It
            // stops at the first cell outside the parcel.
            m |= 1L << (j * w + i);
        }
        long st = 0;
        for (int k = 0; k < w * h; k++) {
            if (start[k]) {
                st |= 1L << k;
            }
        }
        // The shape may overlap the start zone; only connectivity of the union is tested.
        long all = m | st;
        // Doit toucher la zone de départ par un côté : la figure et le départ
        // doivent former un seul bloc d'un seul tenant.
        long seen = 1L << Long.numberOfTrailingZeros(all);
        ArrayDeque<Integer> q = new ArrayDeque<>();
        q.add(Long.numberOfTrailingZeros(all));
        while (!q.isEmpty()) {
            int k = q.poll();
            int i = k % w;
            int j = k / w;
            int[][] nb = {{i - 1, j}, {i + 1, j}, {i, j - 1}, {i, j + 1}};
            for (int[] n : nb) {
                if (n[0] < 0 || n[1] < 0 || n[0] >= w || n[1] >= h) {
                    continue;
                }
                int kk = n[1] * w + n[0];
                if ((all & (1L << kk)) != 0 && (seen & (1L << kk)) == 0) {
                    seen |= 1L << kk;
                    q.add(kk);
                }
            }
        }
        // Every union cell reached means one side-connected block.
        return seen == all ? null : "Elle doit toucher la zone de départ (contour clair) par un côté.";
    }

    // ===== colocation (section "COLOCATAIRES" du panneau) =====

    private boolean confirmSell;

    private int colocation(GuiGraphics g, int mx, int my, int tx, int y, int tw) {
        // Without a role from the server, the whole co-ownership section is skipped.
        String role = d.has("role") ? d.get("role").getAsString() : "";
        if (role.isEmpty()) {
            return y;
        }
        WynxusStyle.separator(g, tx, y, tw);
        y = text(g, "COLOCATAIRES", tx, y + 6, tw, CREAM, 0.9f) + 2;

        JsonArray colocs = d.has("colocs") ? d.getAsJsonArray("colocs") : new JsonArray();
        if (colocs.isEmpty()) {
            // For co-owners, an empty list draws an empty string, adding no visible text.
            y = text(g, role.equals("owner") ? "Personne pour l'instant." : "", tx, y, tw, DIM, 0.75f);
        }
        for (JsonElement e : colocs) {
            JsonObject c = e.getAsJsonObject();
            String n = c.get("n").getAsString();
            String u = c.get("u").getAsString();
            // Name shifted down 5 px to line up with the 18 px button; each row advances 23 px, a
            // button plus its gap.
            text(g, n, tx, y + 5, tw - 64, CREAM, 0.85f);
            if (role.equals("owner")) {
                button(g, mx, my, tx + tw - 60, y, 60, "Retirer", 0, () -> coloc("remove", u));
            }
            y += 23;
        }

        if (role.equals("owner")) {
            // Candidats : tes amis ; ceux qui ne peuvent pas venir sont listés avec la raison.
            JsonArray cand = d.has("cand") ? d.getAsJsonArray("cand") : new JsonArray();
            if (cand.isEmpty()) {
                y = text(g, "Ajoute d'abord le joueur à tes amis (menu Amis & équipe) : il apparaîtra ici.",
                        tx, y + 2, tw, DIM, 0.75f);
            } else {
                y = text(g, "TES AMIS", tx, y + 2, tw, DIM, 0.75f) + 1;
            }
            for (JsonElement e : cand) {
                JsonObject c = e.getAsJsonObject();
                String u = c.get("u").getAsString();
                // Candidates with a why field cannot be added and are listed with the reason
                // instead of a button.
                if (c.has("why")) {
                    y = text(g, c.get("n").getAsString() + " " + c.get("why").getAsString(), tx, y + 4, tw, DIM, 0.75f) + 4;
                } else {
                    y = button(g, mx, my, tx, y, tw, "Ajouter " + c.get("n").getAsString(), 1, () -> coloc("add", u));
                }
            }
            WynxusStyle.separator(g, tx, y + 2, tw);
            // Selling takes two clicks: the first only sets confirmSell, and the second sends
            // parcel.sell.
            if (!confirmSell) {
                y = button(g, mx, my, tx, y + 8, tw, "Remettre en vente", 2, () -> confirmSell = true);
            } else {
                y = text(g, "Sans remboursement. Tes constructions restent pour le prochain acheteur "
                                + "(qui pourra aussi la prendre remise à neuf) ; l'intérieur des coffres est vidé.",
                        tx, y + 8, tw, ORANGE, 0.75f) + 2;
                y = button(g, mx, my, tx, y, tw, "Confirmer la remise en vente", 2, () -> {
                    confirmSell = false;
                    JsonObject o = new JsonObject();
                    o.addProperty("id", id);
                    StoryClient.send("parcel.sell", o);
                });
                y = button(g, mx, my, tx, y, tw, "Annuler", 0, () -> confirmSell = false);
            }
        } else {
            y = text(g, "Tu peux construire ici comme le propriétaire (sauf revendre ou déplacer).", tx, y, tw, DIM, 0.75f) + 2;
            // Leaving sends an empty u; the action alone identifies the request.
            y = button(g, mx, my, tx, y, tw, "Quitter la colocation", 0, () -> coloc("leave", ""));
        }
        return y;
    }

    private void coloc(String action, String u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("action", action);
        o.addProperty("u", u);
        // One message type carries add, remove and leave; u is the target player's field from the
        // server list.
        StoryClient.send("parcel.coloc", o);
    }

    // ===== défilement (les colocataires et le reste peuvent déborder) =====

    private int scroll;
    /**
     * Total unclipped content height measured in the last render.
     */
    private int contentH;
    private int clipTop;
    private int clipBot;
    /**
     * True only while render draws inside the scissor.
     */
    private boolean clipping;

    private int button(GuiGraphics g, int mx, int my, int x, int y, int w, String label, int style, Runnable run) {
        int h = 18;
        // un bouton hors de la zone visible ne clique pas ; seule sa partie visible reste cliquable
        boolean visible = !clipping || (y + h > clipTop && y < clipBot);
        boolean inClip = !clipping || (my >= clipTop && my < clipBot);
        boolean hov = visible && inClip && mx >= x && mx < x + w && my >= y && my < y + h;
        KitGui.button(g, font, x, y, w, h, label, style, hov, false);
        if (visible) {
            int top = clipping ? Math.max(y, clipTop) : y;
            int bot = clipping ? Math.min(y + h, clipBot) : y + h;
            // The hit box is trimmed to the band: with clipTop 40 and a button at y=30, it spans
            // 40–48.
            btns.add(new Btn(x, top, w, bot - top, run));
        }
        // The caller's next y: button height plus a 5 px gap.
        return y + h + 5;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        int px = width - PANEL_W - 6;
        // Scrolls only over the panel and only when the content overflows, 16 px per notch, within
        // the same bound render uses.
        if (mx >= px && contentH > clipBot - clipTop) {
            scroll = Mth.clamp(scroll - (int) Math.round(sy * 16), 0, Math.max(0, contentH - (clipBot - clipTop)));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    // ===== rendu monde : la parcelle sur le terrain, visible depuis la caméra =====

    static void renderWorld(PoseStack pose, MultiBufferSource.BufferSource buf) {
        // Does nothing unless a screen is open and a level is loaded.
        ParcelViewScreen s = current;
        if (s == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        int W = s.w * 16;
        int H = s.h * 16;
        // The heightmap is sampled once per block column after each read, not every frame.
        if (s.heights == null) {
            // hauteur du sol visible sous chaque colonne de la parcelle
            s.heights = new int[W * H];
            for (int z = 0; z < H; z++) {
                for (int x = 0; x < W; x++) {
                    s.heights[z * W + x] = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                            s.x0 * 16 + x, s.z0 * 16 + z);
                }
            }
        }
        VertexConsumer vc = buf.getBuffer(RenderType.debugQuads());
        var m = pose.last().pose();
        for (int j = 0; j < s.h; j++) {
            for (int i = 0; i < s.w; i++) {
                int st = s.cells[j * s.w + i];
                // The same hues as the panel legend, with no alpha byte; alpha is added separately
                // below.
                int col = st == 1 ? 0xFFB000 : st == 2 ? 0x4CD964 : st == 3 ? 0xE8806A : 0x8A8A92;
                boolean hov = i == s.hoverI && j == s.hoverJ || i == s.selI && j == s.selJ;
                // Hovered or selected chunks are more opaque; not-yet-buyable ones are the
                // faintest.
                int a = hov ? 0x88 : (st == 0 ? 0x40 : 0x60);
                // Move mode overrides all colours: blue or red shape cells depending on
                // moveProblem, a pale start zone, and the rest dimmed.
                if (s.moveMode) {
                    // en déménagement, pas de surbrillance : seule la figure compte
                    hov = false;
                    if (s.ghost(i, j)) {
                        col = s.moveProblem() == null ? 0x4FC3F7 : 0xE53935;
                        a = 0x98;
                    } else if (s.start[j * s.w + i]) {
                        col = 0xBFEFC8;
                        a = 0x50;
                    } else {
                        col = 0x8A8A92;
                        a = 0x30;
                    }
                }
                float r = ((col >> 16) & 0xFF) / 255.0f;
                float gg = ((col >> 8) & 0xFF) / 255.0f;
                float b = (col & 0xFF) / 255.0f;
                if (hov) {
                    // The highlight lightens each channel by 0.25, capped at 1.
                    r = Math.min(1f, r + 0.25f);
                    gg = Math.min(1f, gg + 0.25f);
                    b = Math.min(1f, b + 0.25f);
                }
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        int lx = i * 16 + x;
                        int lz = j * 16 + z;
                        // One flat quad per block column at the sampled height plus 0.03, so the
                        // overlay follows the terrain without merging into its surface.
                        float y = s.heights[lz * W + lx] + 0.03f;
                        float wx = s.x0 * 16 + lx;
                        float wz = s.z0 * 16 + lz;
                        // un liseré plus opaque sur le contour du chunk
                        float aa = (x == 0 || z == 0 || x == 15 || z == 15)
                                ? Math.min(1f, a / 255f + 0.25f) : a / 255f;
                        vc.addVertex(m, wx, y, wz).setColor(r, gg, b, aa);
                        vc.addVertex(m, wx, y, wz + 1).setColor(r, gg, b, aa);
                        vc.addVertex(m, wx + 1, y, wz + 1).setColor(r, gg, b, aa);
                        vc.addVertex(m, wx + 1, y, wz).setColor(r, gg, b, aa);
                    }
                }
            }
        }
        // Déménagement : le nord de ta maison, une bande dorée pleine.
        if (s.moveMode && s.ai > -64) {
            // The gold band marks the edge the original north side faces after rotation, 2 blocks
            // deep: north at rot 0, east at 1, south at 2, west at 3.
            int[] sz = s.rotatedSize();
            int bx0 = s.ai * 16;
            int bz0 = s.aj * 16;
            int bx1 = (s.ai + sz[0]) * 16;
            int bz1 = (s.aj + sz[1]) * 16;
            int sx0 = bx0, sx1 = bx1, sz0 = bz0, sz1 = bz1;
            if (s.rot == 0) {
                sz1 = bz0 + 2;
            } else if (s.rot == 1) {
                sx0 = bx1 - 2;
            } else if (s.rot == 2) {
                sz0 = bz1 - 2;
            } else {
                sx1 = bx0 + 2;
            }
            // Clamped to the parcel's block range, since an oversized shape's anchor can lie
            // outside it; the band sits at +0.05, above the chunk quads.
            for (int lz = Math.max(0, sz0); lz < Math.min(H, sz1); lz++) {
                for (int lx = Math.max(0, sx0); lx < Math.min(W, sx1); lx++) {
                    float y = s.heights[lz * W + lx] + 0.05f;
                    float wx = s.x0 * 16 + lx;
                    float wz = s.z0 * 16 + lz;
                    vc.addVertex(m, wx, y, wz).setColor(1f, 0.69f, 0.02f, 0.85f);
                    vc.addVertex(m, wx, y, wz + 1).setColor(1f, 0.69f, 0.02f, 0.85f);
                    vc.addVertex(m, wx + 1, y, wz + 1).setColor(1f, 0.69f, 0.02f, 0.85f);
                    vc.addVertex(m, wx + 1, y, wz).setColor(1f, 0.69f, 0.02f, 0.85f);
                }
            }
        }
        // dessine le lot tout de suite
        buf.endBatch(RenderType.debugQuads());
    }
}

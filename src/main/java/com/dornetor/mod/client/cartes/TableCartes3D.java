/*
 * Draws card tables in the world from JSON state packets. receive keeps the latest state per table
 * id, and onRender draws the deck, discard pile, requested-family badge, direction arrow, turn
 * halo, other players' standing hands and short card-flight animations. onGui then overlays player
 * labels projected to the screen. Seat geometry is shared by rendering, labels, screen rectangles
 * and the camera: seat maps a seat index to a side of the square table and a tangential offset,
 * and viewSide sets the viewer's frame. onRender saves this frame's projection, view and camera
 * position, which project needs, so the screen-space helpers return null until the first world
 * frame. An inspection camera (enterView, camera, exitView) eases between the player's view and a
 * plunging view over the table, and cacher hides players seated at, or standing close to, the
 * local player's game.
 */
package com.dornetor.mod.client.cartes;

import com.dornetor.mod.client.social.SocialSkins;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector4f;

/**
 * Rendu 3D des tables de cartes : pioche, pile, mains des autres joueurs,
 * labels des joueurs projetés à l'écran et caméra d'inspection.
 */
public final class TableCartes3D {

    /**
     * Static holder; never instantiated.
     */
    private TableCartes3D() {}

    /**
     * Atlas for cards and table sprites; uv and sprite turn its pixel rectangles into texture
     * coordinates by dividing by AW and AH.
     */
    static final ResourceLocation ATLAS = ResourceLocation.fromNamespaceAndPath(
            "foxdeathmod", "textures/gui/cartes/pavillons.png");
    /**
     * Atlas size in pixels, the divisor that maps pixel rectangles to 0..1 texture coordinates.
     */
    private static final float AW = 640, AH = 384;
    /** Taille d'une carte, en fraction de la largeur de la table. */
    private static final float CW1 = 0.19f, CH1 = 0.285f;
    /** Échelle des cartes de la pioche et de la pile. */
    private static final float PILE_K = 1.25f;
    /** Rayon par défaut des sièges (en largeurs de table). */
    private static final double RAYON_MAIN = 0.52;
    /** Rayon de l'anneau de tour. */
    private static final double RAYON_HALO = 0.40;
    /** Décalage tangentiel de deux sièges sur un même côté. */
    private static final double ECART2 = 0.30;
    /** Directions des côtés : 0=+Z, 1=-X, 2=-Z, 3=+X. */
    private static final Vec3[] DIR = {
            new Vec3(0, 0, 1), new Vec3(-1, 0, 0), new Vec3(0, 0, -1), new Vec3(1, 0, 0)};
    /** Tangente par côté. */
    private static final Vec3[] TAN = {
            new Vec3(-1, 0, 0), new Vec3(0, 0, -1), new Vec3(1, 0, 0), new Vec3(0, 0, 1)};
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /**
     * Colour per family index 0..3, combined with an alpha byte for the badge; famColor clamps the
     * index before reading it.
     */
    private static final int[] FAM_COL = {0xCF5236, 0x2A8FA0, 0x62902F, 0xD6A334};
    /** Sièges par côté selon le nombre de joueurs. */
    private static final int[][] COUNTS = {
            {1,0,0,0}, {1,0,0,0}, {1,0,1,0}, {1,1,1,0}, {1,1,1,1},
            {2,1,1,1}, {2,1,2,1}, {2,2,2,1}, {2,2,2,2}};

    /**
     * Client copy of one table: block position, width, latest full JSON state, receipt time and
     * the last move to animate. receive writes it and the renderers read it.
     */
    static final class T {
        /**
         * w is the side length in blocks and is at least 1; all card sizes and offsets scale with
         * it. st is the whole latest packet, read by key when needed.
         */
        String id; int x, y, z, w = 1; JsonObject st;
        /**
         * Receipt time in ms. onRender drops the table after 10 s without an update, and labels
         * counts the turn timer down from this moment.
         */
        long recu;
        /** Dernier "seq" de coup reçu. */
        long seq = -1;
        /** Animation du dernier coup : début, carte, siège, nombre, type. */
        long animT0; int animCarte = -1, animSiege = -1, animN;
        /**
         * Move kind: "joue" flies a card to the pile, "pioche" flies cards from the deck to a
         * seat, and any other value animates nothing.
         */
        String animType = "";
    }

    /**
     * Tables keyed by packet field "t". Entries are removed on "gone" or when stale, and the map
     * is cleared on logout.
     */
    static final Map<String, T> TABLES = new HashMap<>();

    /**
     * Hooks world render, GUI overlay, hand render and player render on the game bus. Player
     * render listens at HIGHEST priority so hidden players are cancelled early.
     */
    public static void registerClient(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener(TableCartes3D::onRender);
        NeoForge.EVENT_BUS.addListener(TableCartes3D::onGui);
        NeoForge.EVENT_BUS.addListener(TableCartes3D::onRenderHand);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, TableCartes3D::onRenderPlayer);
        // On logout all table state is dropped and the inspection camera is closed, so nothing
        // carries into the next world.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            TABLES.clear();
            exitView();
        });
    }

    /** Partie en cours dont le joueur local occupe un siège. */
    static T maPartie() {
        // Returns the first table whose phase is set and not "attente" and where the local player
        // holds a seat. HashMap order decides if several match.
        for (T t : TABLES.values()) {
            if (t.st != null && t.st.has("ph") && !"attente".equals(t.st.get("ph").getAsString())
                    && me(t) >= 0) return t;
        }
        return null;
    }

    /**
     * Cache les joueurs assis à ma partie et ceux tout près de la table,
     * ainsi que le Cubee d'un joueur caché.
     */
    public static boolean cacher(net.minecraft.world.entity.Entity e) {
        // Fast exit for the common case of no known table, since this runs for every rendered
        // player.
        if (TABLES.isEmpty()) return false;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // A Cubee is hidden exactly when its owner is hidden; the owner is found in the level by
        // UUID.
        if (e instanceof com.dornetor.mod.entity.CubeeEntity cb) {
            java.util.UUID o = cb.getOwnerUUID();
            net.minecraft.world.entity.player.Player owner =
                    o != null && mc.level != null ? mc.level.getPlayerByUUID(o) : null;
            return owner != null && cacher(owner);
        }
        if (!(e instanceof net.minecraft.world.entity.player.Player p)) return false;
        // The local player is never hidden.
        if (p == mc.player || mc.player == null) return false;
        T t = maPartie();
        if (t == null) return false;
        String u = p.getUUID().toString();
        // Any player seated in my game is hidden, whatever the distance.
        com.google.gson.JsonArray s = t.st.getAsJsonArray("seats");
        for (int i = 0; i < s.size(); i++)
            if (u.equals(s.get(i).getAsJsonObject().get("u").getAsString())) return true;
        // Otherwise hide players inside a disc of radius half the width plus 1.5 blocks around the
        // centre, and within 3 blocks vertically. For w = 2 the radius is 2.5.
        Vec3 c = center(t);
        double dx = p.getX() - c.x, dz = p.getZ() - c.z;
        double r = t.w / 2.0 + 1.5;
        return dx * dx + dz * dz < r * r && Math.abs(p.getY() - c.y) < 3.0;
    }

    /** Annule le rendu des joueurs cachés. */
    private static void onRenderPlayer(net.neoforged.neoforge.client.event.RenderPlayerEvent.Pre e) {
        // Cancelling the Pre event skips the whole player model.
        if (cacher(e.getEntity())) e.setCanceled(true);
    }

    /** Arrivée d'un état de table (et d'un coup à animer, si seq neuf). */
    public static void receive(JsonObject o) {
        // Field "t" is the table id. "gone" removes the table at once, without reading any other
        // field.
        String id = o.get("t").getAsString();
        if (o.has("gone")) { TABLES.remove(id); return; }
        // Tables are updated in place, so seq and the animation fields survive from one packet to
        // the next.
        T t = TABLES.computeIfAbsent(id, k -> new T());
        t.id = id;
        t.x = o.get("x").getAsInt(); t.y = o.get("y").getAsInt(); t.z = o.get("z").getAsInt();
        // Width defaults to 1 and is clamped to at least 1, so no size ever collapses to zero.
        t.w = o.has("w") ? Math.max(1, o.get("w").getAsInt()) : 1;
        // The whole packet becomes the state. Later reads expect keys such as ph, seats, pile,
        // posees and tour to be present.
        t.st = o;
        t.recu = System.currentTimeMillis();
        if (o.has("coup")) {
            com.google.gson.JsonObject c = o.getAsJsonObject("coup");
            long seq = c.get("seq").getAsLong();
            // Each new seq animates once. The first packet after creation only records seq (it is
            // still -1), so joining mid-game does not replay the last move, and seq 0 never
            // animates. Example: seq -1 then 5 is only recorded; a later 6 starts an animation. A
            // packet without "coup" resets seq to -1, so the next move after it again counts as
            // first.
            if (seq != t.seq) {
                boolean first = t.seq == -1;
                t.seq = seq;
                if (!first && seq > 0) { // premier paquet : rien à rejouer
                    t.animT0 = System.currentTimeMillis();
                    t.animSiege = c.get("s").getAsInt();
                    t.animType = c.get("t").getAsString();
                    t.animCarte = c.get("c").getAsInt();
                    t.animN = c.get("n").getAsInt();
                }
            }
        } else t.seq = -1;
    }

    /**
     * Card size scales with table width: a 2-block table gives cards 0.38 by 0.57 blocks.
     */
    static float cw(T t) { return CW1 * t.w; }

    static float ch(T t) { return CH1 * t.w; }

    /** Centre du dessus de la table : haut de la forme du bloc, 1.0 par défaut. */
    static Vec3 center(T t) {
        Minecraft mc = Minecraft.getInstance();
        // The top comes from the block's shape, so cards rest on the real surface of lower blocks.
        // With no level or an empty shape it falls back to a full block.
        double top = 1.0; // bloc plein par défaut
        if (mc.level != null) {
            BlockPos bp = new BlockPos(t.x, t.y, t.z);
            VoxelShape sh = mc.level.getBlockState(bp).getShape(mc.level, bp);
            if (!sh.isEmpty()) top = sh.max(Direction.Axis.Y);
        }
        // The centre sits in the middle of the w×w footprint, raised 0.002 so quads stay just
        // above the surface.
        return new Vec3(t.x + t.w / 2.0, t.y + top + 0.002, t.z + t.w / 2.0);
    }

    /**
     * Seat count from the seats array; 0 before any state arrives.
     */
    static int nSeats(T t) {
        return t.st != null && t.st.has("seats") ? t.st.getAsJsonArray("seats").size() : 0;
    }

    /**
     * Index of the local player's seat, matched by UUID string; -1 when not seated, without state,
     * or without a player.
     */
    static int me(T t) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || t.st == null || !t.st.has("seats")) return -1;
        String u = mc.player.getUUID().toString();
        JsonArray s = t.st.getAsJsonArray("seats");
        for (int i = 0; i < s.size(); i++)
            if (u.equals(s.get(i).getAsJsonObject().get("u").getAsString())) return i;
        return -1;
    }

    /** [côté, décalage tangentiel, nombre de sièges sur ce côté] d'un siège. */
    static double[] seat(T t, int i) {
        // Clamps the seat count to 2..8 to index COUNTS, then walks sides 0..3 counting seats
        // until it reaches index i. On a side with two seats they are offset by ∓ECART2·w along
        // the tangent. Example, 5 seats ({2,1,1,1}) and w = 1: seat 1 is side 0 with offset +0.30
        // and 2 seats; seat 2 is side 1 with offset 0. An index beyond the layout falls back to
        // side 0, centred.
        int n = Math.max(2, Math.min(8, nSeats(t)));
        int[] c = COUNTS[n];
        int k = 0;
        for (int s = 0; s < 4; s++)
            for (int j = 0; j < c[s]; j++, k++)
                if (k == i) return new double[]{s,
                        c[s] == 2 ? (j == 0 ? -ECART2 : ECART2) * t.w : 0, c[s]};
        return new double[]{0, 0, 1};
    }

    /**
     * Side index of a seat, 0..3.
     */
    static int sideOf(T t, int i) { return (int) seat(t, i)[0]; }

    /** Position d'un siège au rayon par défaut. */
    static Vec3 seatPos(T t, int i) {
        return seatPos(t, i, RAYON_MAIN);
    }

    /** Position d'un siège à un rayon donné, relative au centre. */
    static Vec3 seatPos(T t, int i, double rayon) {
        double[] s = seat(t, i);
        // Moves out along the side direction by rayon·w, then along the tangent by the seat
        // offset; the result is relative to center. Example: side 1, rayon 0.52, w = 1, single
        // seat gives (-0.52, 0, 0).
        return DIR[(int) s[0]].scale(rayon * t.w).add(TAN[(int) s[0]].scale(s[1]));
    }

    /** Côté vu : siège si joueur, côté figé en inspection, sinon le plus proche. */
    static int viewSide(T t, Vec3 from) {
        // A seated player always sees from their own side. During inspection without a seat, the
        // side is frozen on first use so the view does not swing as the camera moves. In every
        // other case the side facing the given point wins.
        int me = me(t);
        if (me >= 0) return sideOf(t, me);
        if (viewTable != null && viewTable.equals(t.id)) {
            // Lazily fixes the frozen side when enterView found no table to pick it from.
            if (viewSideLobby < 0) viewSideLobby = nearestSide(t, Minecraft.getInstance().player.position());
            return viewSideLobby;
        }
        return nearestSide(t, from);
    }

    static int nearestSide(T t, Vec3 p) {
        // Picks the side whose outward direction has the largest dot product with the horizontal
        // offset from the centre; on ties the lower index wins. Example: offset (2, 0, -1) scores
        // -1, -2, 1, 2, so side 3 (+X).
        Vec3 d = p.subtract(center(t));
        int best = 0; double bd = -1e9;
        for (int s = 0; s < 4; s++) {
            double v = d.x * DIR[s].x + d.z * DIR[s].z;
            if (v > bd) { bd = v; best = s; }
        }
        return best;
    }

    /** Rotation autour de Y. */
    private static Vec3 rotY(Vec3 v, double a) {
        // Rotation about Y by a radians, used to tilt flat cards and sprites.
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec3(v.x * c - v.z * s, v.y, v.x * s + v.z * c);
    }

    /**
     * Deterministic value in 0..1 from a card number a and a channel k. Each card therefore keeps
     * the same tilt (channel 1) and offsets (channels 2, 3) on every frame.
     */
    private static float hash(int a, int k) {
        int x = a * 73856093 ^ k * 19349663;
        x ^= x >>> 13; x *= 1540483477; x ^= x >>> 15;
        return (x & 0xFFFF) / 65535f;
    }

    /**
     * A negative code takes the 48×72 cell at (96, 288), used for the deck and standing hands.
     * Codes 64 and 65 take cells at (0, 288) and (48, 288). Any other code indexes a 16-column
     * grid. Example: code 19 is column 3, row 1, so u = 144 and v = 72, giving (0.225, 0.1875,
     * 0.3, 0.375).
     */
    static float[] uv(int code) {
        int u, v;
        if (code < 0) { u = 96; v = 288; }
        else if (code == 64) { u = 0; v = 288; }
        else if (code == 65) { u = 48; v = 288; }
        else { u = (code & 15) * 48; v = (code >> 4) * 72; }
        return new float[]{u / AW, v / AH, (u + 48) / AW, (v + 72) / AH};
    }

    /** Quad au plein éclairage, par centre + vecteurs demi-axes. */
    private static void quad(VertexConsumer vc, Matrix4f m, Vec3 c, Vec3 ux, Vec3 uy,
                             float[] uv, int argb) {
        // Full-bright light keeps cards readable under any world lighting. Corners go TL, BL, BR,
        // TR from the centre ± the half-axes, with uv[1] on the +uy edge and uv[3] on the -uy
        // edge.
        int light = LightTexture.FULL_BRIGHT;
        Vec3 tl = c.subtract(ux).add(uy), bl = c.subtract(ux).subtract(uy);
        Vec3 br = c.add(ux).subtract(uy), tr = c.add(ux).add(uy);
        vc.addVertex(m, (float) tl.x, (float) tl.y, (float) tl.z).setColor(argb).setUv(uv[0], uv[1]).setLight(light);
        vc.addVertex(m, (float) bl.x, (float) bl.y, (float) bl.z).setColor(argb).setUv(uv[0], uv[3]).setLight(light);
        vc.addVertex(m, (float) br.x, (float) br.y, (float) br.z).setColor(argb).setUv(uv[2], uv[3]).setLight(light);
        vc.addVertex(m, (float) tr.x, (float) tr.y, (float) tr.z).setColor(argb).setUv(uv[2], uv[1]).setLight(light);
    }

    /** Carte couchée face visible vers le haut, côté fwd vers le "bas" dessiné. */
    private static void flat(VertexConsumer vc, Matrix4f m, T t, Vec3 p, Vec3 fwd,
                             Vec3 right, double a, int code, int argb) {
        // Scale 1; the deck and pile pass PILE_K instead.
        flat(vc, m, t, p, fwd, right, a, code, argb, 1.0f);
    }

    private static void flat(VertexConsumer vc, Matrix4f m, T t, Vec3 p, Vec3 fwd,
                             Vec3 right, double a, int code, int argb, float k) {
        // right spans the card width and fwd its height, both rotated by a and scaled by k. The
        // image top therefore lies along +fwd, away from the viewing side, so it reads upright
        // from there.
        Vec3 ux = rotY(right, a).scale(cw(t) * k / 2);
        Vec3 uy = rotY(fwd, a).scale(ch(t) * k / 2);
        quad(vc, m, p, ux, uy, uv(code), argb);
    }

    /** Rectangle de l'atlas (coords pixels) posé à plat. */
    private static void sprite(VertexConsumer vc, Matrix4f m, Vec3 p, Vec3 fwd,
                               Vec3 right, double a, int u, int v, int w, int h,
                               float sx, float sy, int argb) {
        // Like flat, but takes an explicit atlas pixel rectangle and a world size sx by sy instead
        // of a card code.
        Vec3 ux = rotY(right, a).scale(sx / 2);
        Vec3 uy = rotY(fwd, a).scale(sy / 2);
        quad(vc, m, p, ux, uy, new float[]{u / AW, v / AH, (u + w) / AW, (v + h) / AH}, argb);
    }

    /** Offsets de la pioche/dernière pose, en blocs rapportés au côté. */
    static Vec3 deckPos(T t, Vec3 fwd, Vec3 right) {
        // Offsets relative to the centre in the viewer's frame: the deck sits 0.16w to the left
        // and the pile 0.13w to the right, both 0.03w away from the viewer.
        return right.scale(-0.16 * t.w).add(fwd.scale(0.03 * t.w));
    }

    static Vec3 discardPos(T t, Vec3 fwd, Vec3 right) {
        return right.scale(0.13 * t.w).add(fwd.scale(0.03 * t.w));
    }

    /**
     * Only the after-translucent-blocks stage draws. The matrices and camera are saved before the
     * empty check, so project works for the GUI even when no table is drawn.
     */
    private static void onRender(net.neoforged.neoforge.client.event.RenderLevelStageEvent e) {
        if (e.getStage() != net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS)
            return;
        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = e.getCamera().getPosition();
        PROJ.set(e.getProjectionMatrix());
        VIEW.set(e.getModelViewMatrix());
        camPos = cam;
        haveMatrices = true;
        if (TABLES.isEmpty() || mc.level == null) return;

        long now = System.currentTimeMillis();
        // Tables not refreshed for 10 s are dropped, which also removes their drawing and labels.
        TABLES.values().removeIf(t -> now - t.recu > 10000);

        for (T t : TABLES.values()) {
            Vec3 c = center(t);
            if (c.distanceToSqr(cam) > 1600) continue; // 40 blocs
            // The view side is computed once per table per frame and passed on to draw.
            int vs = viewSide(t, cam);
            // The model-view stack is set to this frame's matrix and restored afterwards, so the
            // PoseStack only carries the camera-relative translation.
            Matrix4fStack mv = RenderSystem.getModelViewStack();
            mv.pushMatrix();
            mv.set(e.getModelViewMatrix());
            RenderSystem.applyModelViewMatrix();
            PoseStack ps = new PoseStack();
            ps.translate(c.x - cam.x, c.y - cam.y, c.z - cam.z);
            // HoloLate.defer receives the draw callback. When it returns false, the table is drawn
            // here into the shared buffer source and flushed at once.
            if (!com.dornetor.mod.client.render.HoloLate.defer(ps,
                    (p, b) -> draw(p, b, t, vs))) {
                MultiBufferSource.BufferSource buf = mc.renderBuffers().bufferSource();
                draw(ps, buf, t, vs);
                buf.endBatch();
            }
            mv.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    private static void draw(PoseStack ps, MultiBufferSource b, T t, int vs) {
        JsonObject st = t.st;
        if (st == null) return;
        // One vertex consumer for the atlas, from CarteRenderType, serves every quad of the table.
        VertexConsumer vc = b.getBuffer(com.dornetor.mod.client.cartes.CarteRenderType.get(ATLAS));
        Matrix4f m = ps.last().pose();
        long now = System.currentTimeMillis();
        float s = t.w;
        // fwd : direction du regard depuis le côté vu ; right : sa droite.
        Vec3 fwd = DIR[vs].scale(-1), right = new Vec3(-fwd.z, 0, fwd.x);
        // Phase "attente" shows only a full deck; any other phase draws the game as well.
        String ph = st.get("ph").getAsString();
        boolean jeu = !"attente".equals(ph);
        int n = nSeats(t), me = me(t);
        int pioche = jeu ? st.get("pioche").getAsInt() : 108;
        // While waiting the deck counts as 108 cards. The stack has one layer per 12 cards plus
        // one, capped at 8: 108 gives 1 + min(7, 9) = 8, and 30 gives 3. Each layer rises 0.0016w,
        // shifts slightly left and is twisted by a small sine.
        int layers = 1 + Math.min(7, pioche / 12);
        Vec3 dk = deckPos(t, fwd, right);

        // Pioche : épaisseur dérivée de la pioche serveur, légers décalages.
        for (int l = 0; l < layers; l++)
            flat(vc, m, t, dk.add(0, 0.001 + l * 0.0016 * s, 0).add(right.scale(-0.0015 * s * l)),
                    fwd, right, 0.03 * Math.sin(l * 1.7), -1, -1, PILE_K);
        // Waiting tables stop after the deck.
        if (!jeu) return;

        // Cartes posées.
        long at = now - t.animT0;
        // A move animates for 420 ms after it arrives; animT0 stays 0 until the first animated
        // move.
        boolean anim = t.animT0 > 0 && at < 420;
        JsonArray pile = st.getAsJsonArray("pile");
        int posees = st.get("posees").getAsInt();
        Vec3 dp = discardPos(t, fwd, right);
        // During a play animation the top pile card is held back, because the flying card stands
        // in for it until it lands.
        int shown = pile.size() - ((anim && "joue".equals(t.animType)) ? 1 : 0);
        for (int k = 0; k < shown; k++) {
            // abs is the card's rank among all cards played (posees counts them, and pile holds
            // the latest), so tilt and jitter stay fixed as the pile scrolls. Example: posees 20
            // and pile size 5 map k 0..4 to ranks 15..19.
            int abs = posees - pile.size() + k; // déterministe par carte
            // Tilt is within ±22 degrees and offsets within ±0.0175w on each axis; each card sits
            // 0.0016w above the one below it.
            double a = Math.toRadians((hash(abs, 1) - 0.5f) * 44);
            Vec3 off = right.scale((hash(abs, 2) - 0.5f) * 0.035 * s)
                    .add(fwd.scale((hash(abs, 3) - 0.5f) * 0.035 * s));
            flat(vc, m, t, dp.add(off).add(0, 0.002 + k * 0.0016 * s, 0), fwd, right, a,
                    pile.get(k).getAsInt(), 0xFFFFFFFF, PILE_K);
        }

        // fam indexes FAM_COL directly here, so it must be 0..3.
        int fam = st.get("fam").getAsInt();
        // Famille demandée : pastille colorée et symbole.
        Vec3 fp = right.scale(0.30 * s).add(fwd.scale(-0.27 * s)).add(0, 0.003, 0);
        // Badge: a disc from a 64×64 atlas area tinted with the family colour, then the family
        // symbol from a 24-pixel strip where family f starts at u = 144 + 24f.
        sprite(vc, m, fp, fwd, right, 0, 272, 296, 64, 64, 0.17f * s, 0.17f * s, 0x90000000 | FAM_COL[fam]);
        sprite(vc, m, fp.add(0, 0.001, 0), fwd, right, 0, 144 + 24 * fam, 288, 24, 24, 0.085f * s, 0.085f * s, 0xFFFFFFFF);
        // Sens du tour : flèche qui tourne selon le sens.
        int sens = st.get("sens").getAsInt();
        // One full turn every 8 s, and the sign of sens sets the spin direction. For negative sens
        // the sprite's right axis is mirrored too, so the arrow image flips.
        double rot = (now % 8000) / 8000.0 * Math.PI * 2 * sens;
        Vec3 sp = right.scale(-0.30 * s).add(fwd.scale(-0.27 * s)).add(0, 0.003, 0);
        sprite(vc, m, sp, fwd, sens < 0 ? right.scale(-1) : right, rot, 240, 288, 24, 24, 0.075f * s, 0.075f * s, 0xE0FFFFFF);

        // Anneau de tour : halo pulsé devant le siège actif.
        int tour = st.get("tour").getAsInt();
        // No halo in phase "fin" or without seats. The halo sits at radius 0.40 in front of the
        // active seat and faces it, half as long on a shared side. pulse swings 0.30..0.80, so
        // alpha runs about 54..143.
        if (!"fin".equals(ph) && n > 0) {
            double[] se = seat(t, tour);
            Vec3 d = DIR[(int) se[0]];
            float pulse = 0.55f + 0.25f * (float) Math.sin(now / 260.0);
            float len = 0.62f * s * (se[2] >= 2 ? 0.5f : 1f);
            sprite(vc, m, seatPos(t, tour, RAYON_HALO).add(0, 0.0025, 0), d.scale(-1),
                    new Vec3(d.z, 0, -d.x), 0, 272, 296, 64, 64,
                    len, 0.30f * s, (Math.round(255 * pulse * 0.7f) << 24) | 0xE2B062);
        }

        // Mains debout des autres joueurs.
        JsonArray seats = st.getAsJsonArray("seats");
        for (int i = 0; i < n; i++) {
            if (i == me) continue; // ma main n'est pas dessinée ici
            int cnt = seats.get(i).getAsJsonObject().get("c").getAsInt();
            // Cards still flying to the drawing seat are not yet counted in its hand, and a hand
            // shows at most 10 cards.
            if (anim && "pioche".equals(t.animType) && t.animSiege == i)
                cnt = Math.max(0, cnt - t.animN); // cartes encore en vol
            standingHand(vc, m, t, i, Math.min(cnt, 10), now);
        }

        // Cartes en vol : pose (du siège vers la pile) et pioche (de la
        // pioche vers le siège, cartes décalées de 60 ms).
        if (anim) {
            // The flight takes 380 ms of the 420 ms window, with quadratic ease-out: at tt 0.5 the
            // card is 75% of the way.
            float tt = Math.min(1f, at / 380f);
            float ease = 1 - (1 - tt) * (1 - tt);
            Vec3 mine = myHandPos(t, vs);
            if ("joue".equals(t.animType) && t.animCarte >= 0) {
                // My own card leaves from my hand point in the current view; anyone else's leaves
                // from their seat, half a card high.
                int fromSide = t.animSiege == me ? vs : sideOf(t, t.animSiege);
                Vec3 from = t.animSiege == me ? mine
                        : seatPos(t, t.animSiege).add(0, ch(t) * 0.5, 0);
                // The landing point repeats the pile jitter for card posees-1 and the height of
                // the top pile card, so the card ends exactly where the static pile will draw it.
                int abs = posees - 1; // la carte qui vient de tomber
                Vec3 to = dp.add(right.scale((hash(abs, 2) - 0.5f) * 0.035 * s))
                        .add(fwd.scale((hash(abs, 3) - 0.5f) * 0.035 * s))
                        .add(0, 0.002 + (pile.size() - 1) * 0.0016 * s, 0);
                // A sine arc lifts the card by up to 0.16w at mid-flight.
                Vec3 p = from.lerp(to, ease).add(0, 0.16 * s * Math.sin(Math.PI * tt), 0);
                // L'orientation part du repère du siège d'origine.
                double a0 = Math.atan2(DIR[fromSide].x, DIR[fromSide].z)
                        - Math.atan2(DIR[vs].x, DIR[vs].z);
                double a1 = Math.toRadians((hash(abs, 1) - 0.5f) * 44);
                // Rotation eases from the origin seat's heading relative to the view (a0) to the
                // pile tilt (a1), while the scale grows from 1 to PILE_K. Example: from the side
                // opposite the view, a0 is π, so the card turns half round.
                float k = Mth.lerp(ease, (float) a0, (float) a1);
                flat(vc, m, t, p, fwd, right, k, t.animCarte, 0xFFFFFFFF, Mth.lerp(ease, 1f, PILE_K));
            } else if ("pioche".equals(t.animType)) {
                Vec3 to = t.animSiege == me ? mine : seatPos(t, t.animSiege).add(0, ch(t) * 0.5, 0);
                // At most 4 cards fly. Each starts 60 ms after the previous one and takes 320 ms,
                // and cards not yet started or already landed are skipped. Example: at 200 ms card
                // 2 has tc = 80/320 = 0.25.
                for (int c = 0; c < Math.min(4, t.animN); c++) {
                    float tc = Math.max(0, Math.min(1, (at - c * 60) / 320f));
                    if (tc <= 0 || tc >= 1) continue;
                    float ec = 1 - (1 - tc) * (1 - tc);
                    Vec3 p = dk.add(0, 0.02 * s, 0).lerp(to, ec)
                            .add(0, 0.12 * s * Math.sin(Math.PI * tc), 0);
                    // Drawn with code -1, turning up to 0.4 rad and shrinking from PILE_K to 1.
                    flat(vc, m, t, p, fwd, right, 0.4 * tc, -1, 0xFFFFFFFF, Mth.lerp(ec, PILE_K, 1f));
                }
            }
        }
    }

    /** Point de départ/arrivée des cartes animées pour ma main. */
    private static Vec3 myHandPos(T t, int vs) {
        // With a seat it starts at radius 0.45 on my seat; without one, 0.45w out from the centre
        // on the view side. Either way it then moves 0.17w further out and 0.3w up.
        int me = me(t);
        Vec3 base = me >= 0
                ? seatPos(t, me, 0.45)
                : DIR[vs].scale(0.45 * t.w);
        return base.add(DIR[vs].scale(0.17 * t.w)).add(0, 0.3 * t.w, 0);
    }

    /**
     * Fan of code -1 cards standing at a seat and leaning 22 degrees. Each card turns 7 degrees
     * per step from the middle, spreads sideways, and shifts a little along -normal per index so
     * overlapping quads do not fight.
     */
    private static void standingHand(VertexConsumer vc, Matrix4f m, T t, int seat, int count, long now) {
        if (count <= 0) return;
        double[] se = seat(t, seat);
        int side = (int) se[0];
        Vec3 d = DIR[side];
        Vec3 sr = new Vec3(d.z, 0, -d.x); // droite du siège (éventail)
        double lean = Math.toRadians(22);
        Vec3 upv = UP.scale(Math.cos(lean)).add(d.scale(Math.sin(lean)));
        Vec3 normal = d.scale(-Math.cos(lean)).add(UP.scale(Math.sin(lean)));
        // Bob of ±0.004w, phase-shifted per seat so the hands move independently.
        float sway = (float) Math.sin(now / 900.0 + seat) * 0.004f * t.w;
        // Sideways spacing of 0.03w, reduced to 60% on shared sides.
        double step = 0.03 * t.w * (se[2] >= 2 ? 0.6 : 1);
        Vec3 base = seatPos(t, seat);
        float cw = cw(t), ch = ch(t);
        for (int j = 0; j < count; j++) {
            // f is the card's offset from the middle of the fan: 5 cards give -2..2, so angles of
            // -14..14 degrees.
            double f = j - (count - 1) / 2.0;
            double phi = Math.toRadians(f * 7); // éventail
            Vec3 ux = sr.scale(Math.cos(phi)).add(upv.scale(Math.sin(phi)));
            Vec3 uy = upv.scale(Math.cos(phi)).subtract(sr.scale(Math.sin(phi)));
            // The centre is raised half a card height along the card's own up axis, so its bottom
            // edge rests at the seat point.
            Vec3 c = base.add(sr.scale(f * step))
                    .add(uy.scale(ch * 0.5))
                    .add(0, 0.004 + sway, 0)
                    .add(normal.scale(-0.0012 * t.w * j));
            quad(vc, m, c, ux.scale(cw / 2), uy.scale(ch / 2), uv(-1), 0xFFFFFFFF);
        }
    }

    // --- Labels des joueurs autour de la table (projection écran) ---------

    private static final Matrix4f PROJ = new Matrix4f();
    /**
     * Copies of the last world frame's view matrix and camera position (with PROJ above), set in
     * onRender and read by project during GUI rendering.
     */
    private static final Matrix4f VIEW = new Matrix4f();
    private static Vec3 camPos = Vec3.ZERO;
    /**
     * False until the first world frame, so project returns null until then.
     */
    private static boolean haveMatrices;

    /** Projette un point du monde en coordonnées GUI (null si derrière la caméra). */
    static float[] project(Vec3 p, int guiW, int guiH) {
        // The point is made camera-relative, then transformed by the view and projection matrices;
        // w ≤ 0.01 means behind or at the camera. NDC x and y in -1..1 map to GUI pixels with y
        // flipped, so NDC (0, 0) lands at the screen centre.
        if (!haveMatrices) return null;
        Vector4f v = new Vector4f((float) (p.x - camPos.x), (float) (p.y - camPos.y), (float) (p.z - camPos.z), 1f);
        VIEW.transform(v);
        PROJ.transform(v);
        if (v.w <= 0.01f) return null;
        return new float[]{(v.x / v.w * 0.5f + 0.5f) * guiW, (0.5f - v.y / v.w * 0.5f) * guiH};
    }

    /** Rectangle écran de la pioche (null si un coin n'est pas projetable). */
    static float[] deckRect(T t, int guiW, int guiH) {
        // Projects the four corners of the deck top, raised 0.012w, and returns their screen
        // bounds {x0, y0, x1, y1}; any corner behind the camera gives null.
        Vec3 c = center(t);
        int vs = viewSide(t, camPos);
        Vec3 fwd = DIR[vs].scale(-1), right = new Vec3(-fwd.z, 0, fwd.x);
        Vec3 dk = c.add(deckPos(t, fwd, right)).add(0, 0.012 * t.w, 0);
        float x0 = 1e9f, y0 = 1e9f, x1 = -1e9f, y1 = -1e9f;
        for (int sx = -1; sx <= 1; sx += 2)
            for (int sy = -1; sy <= 1; sy += 2) {
                float[] q = project(dk.add(right.scale(sx * cw(t) * PILE_K / 2))
                        .add(fwd.scale(sy * ch(t) * PILE_K / 2)), guiW, guiH);
                if (q == null) return null;
                x0 = Math.min(x0, q[0]); y0 = Math.min(y0, q[1]);
                x1 = Math.max(x1, q[0]); y1 = Math.max(y1, q[1]);
            }
        return new float[]{x0, y0, x1, y1};
    }

    /** Rectangle écran de la pile, élargi pour les cartes tournées. */
    static float[] pileRect(T t, int guiW, int guiH) {
        Vec3 c = center(t);
        int vs = viewSide(t, camPos);
        Vec3 fwd = DIR[vs].scale(-1), right = new Vec3(-fwd.z, 0, fwd.x);
        Vec3 dp = c.add(discardPos(t, fwd, right)).add(0, 0.012 * t.w, 0);
        // Half-extents are widened past the card size (0.75 of the width and 0.6 of the height
        // plus 0.02w), so tilted and jittered cards stay inside.
        double hx = cw(t) * PILE_K * 0.75 + 0.02 * t.w;
        double hy = ch(t) * PILE_K * 0.6 + 0.02 * t.w;
        float[] r = vide();
        for (int sx = -1; sx <= 1; sx += 2)
            for (int sy = -1; sy <= 1; sy += 2) {
                float[] q = project(dp.add(right.scale(sx * hx)).add(fwd.scale(sy * hy)), guiW, guiH);
                if (q == null) return null;
                etendre(r, q);
            }
        return r;
    }

    /** Zones écran de la table et des mains des autres, et places des noms. */
    static void zoneJeu(T t, int guiW, int guiH, List<float[]> out, List<float[]> noms) {
        // Adds to out the screen boxes of the table top and of each other player's hand, and to
        // noms a fixed 108×32 box per name anchor. Corners that do not project are skipped, and a
        // box with no projected corner stays empty and is not added.
        if (t.st == null || !t.st.has("seats")) return;
        Vec3 c = center(t);
        double hw = t.w / 2.0;
        float[] table = vide();
        for (int sx = -1; sx <= 1; sx += 2)
            for (int sz = -1; sz <= 1; sz += 2)
                etendre(table, project(c.add(sx * hw, 0, sz * hw), guiW, guiH));
        // vide starts with min above max, so this test fails only when no corner projected.
        if (table[0] <= table[2]) out.add(table);
        int n = nSeats(t), me = me(t), vs = viewSide(t, camPos);
        double lean = Math.toRadians(22);
        for (int i = 0; i < n; i++) {
            if (i == me) continue;
            int si = sideOf(t, i);
            Vec3 d = DIR[si];
            Vec3 sr = new Vec3(d.z, 0, -d.x);
            Vec3 base = c.add(seatPos(t, i));
            // haut follows the 22 degree lean of standingHand, so the box reaches the tops of the
            // standing cards.
            Vec3 haut = UP.scale(Math.cos(lean) * ch(t)).add(d.scale(Math.sin(lean) * ch(t)));
            // Half width of a hand is 0.26w, or 0.75 of that on a shared side.
            double half = 0.26 * t.w * (seat(t, i)[2] >= 2 ? 0.75 : 1);
            float[] cartes = vide();
            for (int k = -1; k <= 1; k += 2) {
                Vec3 b = base.add(sr.scale(k * half));
                etendre(cartes, project(b, guiW, guiH));
                etendre(cartes, project(b.add(haut), guiW, guiH));
            }
            if (cartes[0] <= cartes[2]) out.add(cartes);
            float[] q = project(labelAnchor(t, c, i, vs), guiW, guiH);
            // The name box runs 54 to each side of the anchor and from 14 above to 18 below,
            // covering the label panel.
            if (q != null) noms.add(new float[]{q[0] - 54, q[1] - 14, q[0] + 54, q[1] + 18});
        }
    }

    /** Rectangle vide (min > max) à étendre. */
    private static float[] vide() { return new float[]{1e9f, 1e9f, -1e9f, -1e9f}; }

    /**
     * Grows rectangle r to include point q; a null q from project leaves r unchanged.
     */
    private static void etendre(float[] r, float[] q) {
        if (q == null) return;
        r[0] = Math.min(r[0], q[0]); r[1] = Math.min(r[1], q[1]);
        r[2] = Math.max(r[2], q[0]); r[3] = Math.max(r[3], q[1]);
    }

    /** Ancre du nom : au-dessus des cartes face/dos à la vue, sinon à l'extérieur du côté. */
    private static Vec3 labelAnchor(T t, Vec3 c, int i, int vs) {
        // Seats on the viewing side or the opposite side get their name one card height above the
        // seat, over their cards. Side seats get it 0.28w further out, pulled toward the side's
        // middle by 30% of the seat offset, just above the table.
        int si = sideOf(t, i);
        if (si == vs || si == (vs + 2) % 4)
            return c.add(seatPos(t, i)).add(0, ch(t), 0);
        return c.add(seatPos(t, i)).add(DIR[si].scale(0.28 * t.w))
                .add(TAN[si].scale(-seat(t, i)[1] * 0.3)).add(0, 0.02, 0);
    }

    /**
     * For every other seat, draws a panel with an optional face, the name and the card count at
     * the projected anchor, highlighting the player whose turn it is. It then adds a "+n" counter
     * near the deck for pending draws. Waiting tables show nothing.
     */
    static void labels(GuiGraphics g, T t, int w, int h) {
        JsonObject st = t.st;
        if (st == null || "attente".equals(st.get("ph").getAsString())) return;
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        Vec3 c = center(t);
        int n = nSeats(t), me = me(t);
        int tour = st.get("tour").getAsInt();
        boolean fin = "fin".equals(st.get("ph").getAsString());
        JsonArray seats = st.getAsJsonArray("seats");
        int vs = viewSide(t, camPos);
        // Part restante du temps de tour, décomptée depuis la réception.
        float reste = Math.max(0f, Math.min(1f,
                (float) (st.get("reste").getAsInt() - (System.currentTimeMillis() - t.recu))
                        / Math.max(1, st.get("total").getAsInt())));
        // reste is the fraction of turn time left: the packet's remaining time minus time since
        // receipt, over the total. It shrinks between packets, is clamped to 0..1, and is guarded
        // against a total of 0. Example: reste 6000 and total 10000, 1000 ms later, gives 0.5.
        for (int i = 0; i < n; i++) {
            if (i == me) continue;
            float[] q = project(labelAnchor(t, c, i, vs), w, h);
            if (q == null) continue;
            JsonObject s = seats.get(i).getAsJsonObject();
            String nm = s.get("n").getAsString();
            int nc = s.get("c").getAsInt();
            // Counts of 0 and 1 use the singular.
            String cnt = nc + (nc > 1 ? " cartes" : " carte");
            boolean cur = i == tour && !fin;
            String uid = s.has("u") ? s.get("u").getAsString() : "";
            // A 16-pixel face and a 3-pixel gap are reserved only when the seat has a UUID.
            int face = uid.isEmpty() ? 0 : 16, gap = face > 0 ? 3 : 0;
            // Text width is the wider of the name and the count at its 0.75 scale. The panel is
            // centred on the anchor x, and the text on the area right of the face.
            int tw = Math.max(font.width(nm), Math.round(font.width(cnt) * 0.75f));
            int x = Math.round(q[0]), y = Math.round(q[1]);
            int bx0 = x - (face + gap + tw) / 2, bx1 = bx0 + face + gap + tw;
            int tx = bx0 + face + gap + tw / 2;
            g.pose().pushPose();
            g.pose().translate(x, y, 0f);
            // The whole label is scaled to 85% about the anchor by translating there, scaling and
            // translating back.
            g.pose().scale(0.85f, 0.85f, 1f);
            g.pose().translate(-x, -y, 0f);
            // The active player's panel gets a different fill, a top line, and a bottom bar whose
            // length is reste of the panel width.
            g.fill(bx0 - 4, y - 3, bx1 + 4, y + 18, cur ? -802677748 : -1341124588);
            if (cur) {
                g.fill(bx0 - 4, y - 3, bx1 + 4, y - 2, -1920926);
                // barre du temps restant
                g.fill(bx0 - 4, y + 17, Math.round(bx0 - 4 + (bx1 - bx0 + 8) * reste), y + 18, -1537506);
            }
            if (face > 0) {
                try {
                    // Pending GUI batches are flushed before the face is drawn. UUID.fromString
                    // throws IllegalArgumentException on a malformed id, which skips only the
                    // face.
                    g.flush();
                    PlayerFaceRenderer.draw(g, SocialSkins.get(UUID.fromString(uid), nm), bx0, y - 1, face);
                } catch (IllegalArgumentException e) {
                    // uuid invalide : pas de visage
                }
            }
            g.drawString(font, nm, tx - font.width(nm) / 2, y, cur ? -792881 : -4213862, true);
            g.pose().pushPose();
            g.pose().translate(tx - font.width(cnt) * 0.75f / 2f, y + 10, 0f);
            g.pose().scale(0.75f, 0.75f, 1f);
            g.drawString(font, cnt, 0, 0, -6061496, false);
            g.pose().popPose();
            // Seats with "annonce" get an extra line above the panel.
            if (s.has("annonce")) {
                String tr = "Dernier pavillon !";
                g.drawString(font, tr, x - font.width(tr) / 2, y - 13, -1537506, true);
            }
            g.pose().popPose();
        }
        // Cartes à piocher en attente, affichées près de la pioche.
        int pend = st.get("pend").getAsInt();
        if (pend > 0) {
            Vec3 fwd = DIR[vs].scale(-1), right = new Vec3(-fwd.z, 0, fwd.x);
            // The anchor is 0.62 of a pile card's height past the deck centre, away from the
            // viewer, and the text is drawn at twice normal size.
            float[] q = project(c.add(deckPos(t, fwd, right)).add(fwd.scale(ch(t) * PILE_K * 0.62))
                    .add(0, 0.02, 0), w, h);
            if (q != null) {
                String s = "+" + pend;
                g.pose().pushPose();
                g.pose().translate(q[0], q[1], 0f);
                g.pose().scale(2f, 2f, 1f);
                g.drawString(font, s, -font.width(s) / 2, -8, -1537506, true);
                g.pose().popPose();
            }
        }
    }

    /**
     * Labels are skipped without a player, while the card screen is open, or while the HUD is
     * hidden, which inspection forces. Only tables within 9 blocks of the eyes get labels.
     */
    private static void onGui(RenderGuiEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.screen instanceof CartesScreen || TABLES.isEmpty() || mc.options.hideGui)
            return;
        GuiGraphics g = e.getGuiGraphics();
        for (T t : TABLES.values()) {
            if (center(t).distanceToSqr(mc.player.getEyePosition()) > 81) continue; // 9 blocs
            labels(g, t, g.guiWidth(), g.guiHeight());
        }
    }

    /**
     * Id of the inspected table. It is kept after exitView until the closing transition ends in
     * camera.
     */
    private static String viewTable;
    /**
     * Side frozen for an inspecting player without a seat; -1 means not yet chosen.
     */
    private static int viewSideLobby = -1;
    /** État de la caméra d'inspection et point de départ de la transition. */
    private static boolean viewOpen;
    /**
     * HUD setting saved by enterView and restored by exitView.
     */
    private static boolean hideGuiBefore;
    private static long viewAt, closeAt;
    /**
     * Camera pose at the start of the transition, captured on the first camera call after
     * enterView; the closing transition eases back to it.
     */
    private static Vec3 fromPos;
    private static float fromYaw, fromPitch;
    /**
     * Opening and closing transition lengths in ms.
     */
    private static final long IN_MS = 700, OUT_MS = 450;

    /** Ouvre la caméra d'inspection sur une table (sans effet si déjà ouverte dessus). */
    static void enterView(String tableId) {
        // Reopening on the same table does nothing, while another table restarts the transition
        // from the current camera. For an unknown table the side is left for viewSide to pick
        // lazily.
        Minecraft mc = Minecraft.getInstance();
        T t = TABLES.get(tableId);
        if (mc.player == null) return;
        if (viewOpen && tableId.equals(viewTable)) return; // déjà à cette table
        if (!viewOpen) hideGuiBefore = mc.options.hideGui;
        viewOpen = true;
        viewTable = tableId;
        viewSideLobby = t != null ? nearestSide(t, mc.player.position()) : -1;
        viewAt = System.currentTimeMillis();
        fromPos = null;
        mc.options.hideGui = true; // HUD caché pendant l'inspection
    }

    /**
     * Starts the closing transition and restores the HUD; cameraActive keeps camera in use for
     * OUT_MS more.
     */
    static void exitView() {
        if (!viewOpen) return;
        viewOpen = false;
        closeAt = System.currentTimeMillis();
        Minecraft.getInstance().options.hideGui = hideGuiBefore;
    }

    /** Caméra active, ou encore en transition de sortie. */
    public static boolean cameraActive() {
        // Stays true for OUT_MS after closing so the return transition plays, and turns false as
        // soon as the table disappears.
        return viewTable != null && TABLES.containsKey(viewTable)
                && (viewOpen || System.currentTimeMillis() - closeAt < OUT_MS);
    }

    /** Caméra d'inspection : plongée vers les cartes depuis le côté vu, avec
     * transition depuis (et vers) la caméra normale. */
    public static Vec3 camera(Vec3 cur, float yaw, float pitch, float[] rot) {
        // Returns the camera position and writes yaw and pitch into rot[0] and rot[1]. The target
        // sits 0.62w out on the view side and 1.04w up, aiming 0.25w out on the table. For a
        // player sharing a side, both shift 0.25w along the side toward their own half.
        T t = TABLES.get(viewTable);
        if (t == null) return cur;
        if (fromPos == null) { fromPos = cur; fromYaw = yaw; fromPitch = pitch; }
        Vec3 c = center(t);
        int vs = viewSide(t, cur);
        int me = me(t);
        double along = me >= 0 ? Math.signum(seat(t, me)[1]) * 0.25 * t.w : 0;
        Vec3 d = DIR[vs], tan = TAN[vs];
        Vec3 cam = c.add(d.scale(0.62 * t.w)).add(tan.scale(along)).add(0, 1.04 * t.w, 0);
        Vec3 aim = c.add(d.scale(0.25 * t.w)).add(tan.scale(along)); // point visé
        // Recul ajusté au FOV pour garder la table à une taille semblable à l'écran.
        double fov = Minecraft.getInstance().options.fov().get();
        // The distance from the aim point scales by tan(40°)/tan(fov/2), clamped to 0.8..1.3. FOV
        // 80 gives 1, and FOV 100 gives about 0.70, clamped to 0.8.
        double kf = Mth.clamp(
                Math.tan(Math.toRadians(40)) / Math.tan(Math.toRadians(fov / 2)), 0.8, 1.3);
        cam = sousPlafond(aim, aim.add(cam.subtract(aim).scale(kf)));
        Vec3 dir = aim.subtract(cam);
        // Yaw 0 looks toward +Z and positive pitch looks down, matching Minecraft's rotation
        // convention.
        float tYaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
        float tPitch = (float) -Math.toDegrees(Math.atan2(dir.y, Math.sqrt(dir.x * dir.x + dir.z * dir.z)));

        long now = System.currentTimeMillis();
        // k runs 0→1 over IN_MS while open and 1→0 over OUT_MS after closing, then smoothstep
        // shapes it. Yaw takes the shortest arc through wrapDegrees.
        double k = viewOpen ? Math.min(1, (now - viewAt) / (double) IN_MS)
                : 1 - Math.min(1, (now - closeAt) / (double) OUT_MS);
        k = k * k * (3 - 2 * k); // ease-in-out
        rot[0] = fromYaw + Mth.wrapDegrees(tYaw - fromYaw) * (float) k;
        rot[1] = Mth.lerp((float) k, fromPitch, tPitch);
        // When the closing transition ends, the inspection state is cleared, which ends
        // cameraActive.
        Vec3 res = fromPos.lerp(cam, k);
        if (!viewOpen && k <= 0) { viewTable = null; fromPos = null; }
        return res;
    }

    /** Évite d'enfoncer la caméra dans un plafond : raycast de la table
     * vers la position idéale, recul au point de contact si nécessaire. */
    private static Vec3 sousPlafond(Vec3 aim, Vec3 cam) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return cam;
        // The ray starts 0.08 above the aim point. Rays shorter than 0.5, and hits closer than
        // 0.9, keep the ideal position; otherwise the camera stops 0.2 before the hit. Example:
        // len 2 with a hit at 1.4 gives factor 0.6, so the camera is 1.2 from the start.
        Vec3 from = aim.add(0, 0.08, 0), dir = cam.subtract(from);
        double len = dir.length();
        if (len < 0.5) return cam;
        net.minecraft.world.phys.BlockHitResult hit = mc.level.clip(
                new net.minecraft.world.level.ClipContext(from, cam,
                        net.minecraft.world.level.ClipContext.Block.VISUAL,
                        net.minecraft.world.level.ClipContext.Fluid.NONE,
                        net.minecraft.world.phys.shapes.CollisionContext.empty()));
        if (hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS) return cam;
        double dist = hit.getLocation().distanceTo(from);
        if (dist < 0.9) return cam; // obstacle trop proche : position gardée
        return from.add(dir.scale(Math.min(1, (dist - 0.2) / len)));
    }

    private static void onRenderHand(net.neoforged.neoforge.client.event.RenderHandEvent e) {
        // The first-person hand is hidden for the whole inspection, transitions included.
        if (cameraActive()) e.setCanceled(true);
    }

    /**
     * Table under inspection, or null.
     */
    static T viewed() { return viewTable == null ? null : TABLES.get(viewTable); }

    /**
     * Family colour with the index clamped to 0..3.
     */
    static int famColor(int f) { return FAM_COL[Math.max(0, Math.min(3, f))]; }

}

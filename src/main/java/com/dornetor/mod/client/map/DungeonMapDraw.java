/*
 * Keeps the most recent dungeon map snapshot in static client state and draws it onto a GUI as a
 * top-down map. The view is set by a screen centre, a world centre and a pixels-per-block scale.
 * `set` and `clear` swap the snapshot and invalidate the caches. `draw` snaps the origin to whole
 * pixels and hands off to `drawAt`. `drawAt` lazily builds one texture per room, then draws parent
 * links, then room surfaces from farthest floor to nearest, then titles and POI icons. `fit` picks
 * a centre and scale that frame every room. `drawPlayer` overlays the player arrow using the same
 * projection.
 */
package com.dornetor.mod.client.map;

import com.dornetor.mod.dungeon.DungeonMap;
import com.dornetor.mod.network.DungeonMapPacket;
import com.dornetor.mod.network.DungeonTilePacket;
import com.dornetor.mod.server.map.bake.MapBaker;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.material.MapColor;

import org.joml.Matrix4f;

/**
 * Client state + drawing of the dungeon map.
 *
 * <p>Callers pass the screen point (<i>ox</i>, <i>oy</i>) that should be the
 * middle of the map and the world point (<i>cxBlock</i>, <i>czBlock</i>) that
 * sits there.
 */
public final class DungeonMapDraw {

    /**
     * Null when there is no snapshot, or when `set` received a packet with a negative id.
     */
    private static DungeonMapPacket current;
    /** One pre-baked (procedural, non-streamed) texture per room — rebuilt per snapshot. */
    private static final List<DynamicTexture> textures = new ArrayList<>();
    /**
     * Kept parallel to `textures`, in the room order of the snapshot, so `drawAt` picks a room's
     * texture by its room index.
     */
    private static final List<ResourceLocation> textureIds = new ArrayList<>();
    /**
     * Identity hash of the snapshot the textures were built for; `Integer.MIN_VALUE` means nothing
     * is built and forces a rebuild.
     */
    private static int builtFor = Integer.MIN_VALUE;

    /**
     * Pre-baked map tiles (see {@link MapBaker}). {@link #bakedKey} is the layout
     * they were baked for; a new snapshot with the same key keeps them.
     */
    private static final List<Baked> baked = new ArrayList<>();
    /**
     * Layout key of the tiles in `baked`; null when none are held.
     */
    private static String bakedKey;
    /**
     * `DungeonMap.key` of the current rooms, or null without a snapshot.
     */
    private static String currentKey;

    /**
     * Slant factors are shared with `MapBaker`, so projected points line up with the baked tiles.
     */
    private static final float SIN = MapBaker.SIN, COS = MapBaker.COS;
    /**
     * Caches the sprite and tint per block state id; emptied on every `set`.
     */
    private static final Map<Integer, Look> LOOKS = new HashMap<>();
    /**
     * Negative block ids borrow this stone look in `drawBlocks`, then get zero brightness.
     */
    private static final int STONE_ID = Block.getId(Blocks.STONE.defaultBlockState());

    private DungeonMapDraw() {}

    /**
     * The order matters: the look cache is dropped and `builtFor` reset, so the next `drawAt`
     * rebuilds. Baked tiles are freed only when the new layout key differs. A new packet with the
     * same rooms keeps them.
     */
    public static void set(DungeonMapPacket p) {
        LOOKS.clear();
        current = p != null && p.id() >= 0 ? p : null;
        builtFor = Integer.MIN_VALUE;         // rebuild textures for the new snapshot
        currentKey = current == null ? null : DungeonMap.key(current.rooms());
        if (bakedKey != null && !bakedKey.equals(currentKey)) releaseBaked();
    }

    /**
     * Forgets the snapshot and frees any baked tiles; room textures are released on the next
     * rebuild in `ensureTextures`.
     */
    public static void clear() {
        current = null;
        currentKey = null;
        builtFor = Integer.MIN_VALUE;
        releaseBaked();
    }

    /** Streamed tiles are ignored. */
    public static void tile(DungeonTilePacket p) {}

    /**
     * Frees the GPU texture ids and clears `bakedKey`, so a later `set` has nothing left to
     * compare against.
     */
    private static void releaseBaked() {
        for (Baked b : baked) TextureUtil.releaseTextureId(b.tex());
        baked.clear();
        bakedKey = null;
    }

    /** The baked view is disabled: always false. */
    public static boolean baked() {
        return false;
    }

    /** The factor applied to horizontal distances on Z when stacked floors are
     * squashed vertically — the slant's horizontal run (<i>SIN</i>). */
    public static double zScale() {
        // Returns 1.0 while `baked()` is false, so Z distances are drawn unsquashed.
        return baked() ? SIN : 1.0;
    }

    /** Screen Y of world height {@code wy} at horizontal position {@code wz}, in a
     * view that starts at {@code viewZ}. Matches {@link MapBaker}: stacked floors
     * drift apart, the player's floor stays put. */
    public static double projY(double wy, double wz, double viewZ) {
        // Flat view: screen Y is simply the Z offset from the view start.
        if (!baked()) return wz - viewZ;
        LocalPlayer me = Minecraft.getInstance().player;
        double camY = me == null ? wy : me.getY();
        // Tilted view: the Z run is scaled by SIN and the height relative to the camera by COS. A
        // point at camera height only gets `(wz - viewZ) * SIN`, which keeps the player's floor in
        // place.
        return (wz - viewZ) * SIN - (wy - camY) * COS;
    }

    /** Draws the pre-squashed map tiles, one quad per tile, then labels and POI icons. */
    private static void drawBaked(GuiGraphics g, double ox, double oy,
                           double cxBlock, double czBlock, double ppb, int iconSize,
                           boolean labels) {
        DungeonMapPacket p = current;
        LocalPlayer me = Minecraft.getInstance().player;
        double camY = me == null ? 64 : me.getY();
        int py = me == null ? 0 : me.blockPosition().getY();
        // Vertical centre of the view in tilted units, worked out with the same formula as
        // `projY`.
        double centerV = czBlock * SIN - camY * COS; // the view follows the player

        // Flushes queued GUI draws so they stay beneath the raw quads issued next.
        g.flush();
        Matrix4f m = g.pose().last().pose();
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        // Each tile spans 128 blocks, so at ppb = 2 a tile is 256 pixels on a side.
        float s = (float) (128.0 * ppb);
        for (Baked b : baked) {
            // Tile `u` and `v` count in 128-block steps; multiplying by 128 gives block and tilted
            // coordinates.
            float x0 = (float) (ox + (b.u() * 128.0 - cxBlock) * ppb);
            float y0 = (float) (oy + (b.v() * 128.0 - centerV) * ppb);
            RenderSystem.setShaderTexture(0, b.tex());
            BufferBuilder buf = Tesselator.getInstance()
                    .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
            // Quad corners run bottom-left, bottom-right, top-right, top-left, with UVs mapping
            // the whole texture.
            buf.addVertex(m, x0, y0 + s, 0).setUv(0, 1);
            buf.addVertex(m, x0 + s, y0 + s, 0).setUv(1, 1);
            buf.addVertex(m, x0 + s, y0, 0).setUv(1, 0);
            buf.addVertex(m, x0, y0, 0).setUv(0, 0);
            // One draw per tile, because each tile binds its own texture.
            BufferUploader.drawWithShader(buf.buildOrThrow());
        }
        RenderSystem.enableDepthTest();
        if (labels) {
            Font font = Minecraft.getInstance().font;
            for (DungeonMap.Room r : p.rooms()) {
                BoundingBox b = r.box();
                // Labels go only on rooms at the player's level that are at least 30 pixels wide.
                if (levelDistance(b, py) != 0) continue;
                double w = b.getXSpan() * ppb;
                if (w < 30) continue;
                double tx0 = ox + (cx(b) - cxBlock) * ppb;
                // Anchors the label at the room's far Z edge and bottom height in tilted space,
                // lifted 9 pixels.
                double ty0 = oy + ((b.maxZ() + 1) * SIN - b.minY() * COS - centerV) * ppb - 9;
                String t = shortTitle(r.title());
                while (font.width(t) * 0.7f > w * 1.7 && t.length() > 4) t = t.substring(0, t.length() - 2) + "…";
                // Width is measured unscaled; the 0.35 and 0.7 factors centre the text and its
                // backdrop at 0.7 scale.
                int tw = font.width(t);
                int tx = (int) Math.round(tx0) - Math.round(tw * 0.35f), ty = (int) Math.round(ty0);
                g.fill(tx - 2, ty - 1, tx + Math.round(tw * 0.7f) + 2, ty + 7, 0x90000000);
                g.pose().pushPose();
                g.pose().translate(tx, ty, 0);
                g.pose().scale(0.7f, 0.7f, 1f);
                g.drawString(font, t, 0, 0, 0xFFFFFFFF, false);
                g.pose().popPose();
            }
            g.flush();
        }
        for (DungeonMap.Poi x : p.pois()) {
            int ix = (int) Math.round(ox + (x.pos().getX() + 0.5 - cxBlock) * ppb);
            // POIs are projected like the tiles: block-centred on Z, raw Y for height.
            int iy = (int) Math.round(oy + ((x.pos().getZ() + 0.5) * SIN - x.pos().getY() * COS - centerV) * ppb);
            // Within 5 blocks of the player's height counts as near; far icons are greyed,
            // translucent and three quarters size (minimum 6).
            boolean near = Math.abs(x.pos().getY() - py) <= 5;
            if (!near) RenderSystem.setShaderColor(0.7f, 0.7f, 0.7f, 0.45f);
            MapIcons.draw(g, poiIcon(x.kind()), ix, iy, near ? iconSize : Math.max(6, iconSize * 3 / 4));
            if (!near) RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
    }

    public static boolean active() {
        // True only with a snapshot that has at least one room.
        return current != null && !current.rooms().isEmpty();
    }

    public static DungeonMapPacket current() {
        return current;
    }

    /** Pre-renders each room ONCE into a small, relief-shaded texture. Rebuilt only
     *  when the snapshot object changes. */
    private static void ensureTextures() {
        DungeonMapPacket p = current;
        // Keyed by object identity, so a new packet with equal contents still triggers a rebuild.
        int key = p == null ? Integer.MIN_VALUE : System.identityHashCode(p);
        if (key == builtFor) return;
        TextureManager tm = Minecraft.getInstance().getTextureManager();
        // Old textures are released and closed before new ones are registered, which lets the room
        // ids be reused.
        for (ResourceLocation id : textureIds) tm.release(id);
        for (DynamicTexture t : textures) t.close();
        textures.clear();
        textureIds.clear();
        builtFor = key;
        // With no snapshot the lists stay empty and `builtFor` holds `Integer.MIN_VALUE`.
        if (p == null) return;

        int n = 0;
        for (DungeonMap.Room r : p.rooms()) {
            // Zero or negative sizes are clamped to 1, so the image is never empty.
            int w = Math.max(1, r.width()), l = Math.max(1, r.length());
            final int N = 4; // supersample per cell: ragged footprints draw smooth
            // Each cell becomes N×N pixels; a 10×6 room gives a 40×24 image, matching the
            // `width*4` source size `drawAt` blits.
            NativeImage img = new NativeImage(w * N, l * N, true);
            byte[] px = r.pixels();
            byte[] hs = r.heights();
            for (int z = 0; z < l; z++) for (int x = 0; x < w; x++) {
                // Cells are row-major; an index past the pixel array counts as empty, and `& 0xFF`
                // reads the byte unsigned.
                int i = z * w + x, packed = i < px.length ? px[i] & 0xFF : 0;
                // Empty cells become fully transparent N×N blocks.
                if (packed == 0) {
                    for (int dz = 0; dz < N; dz++) for (int dx = 0; dx < N; dx++)
                        img.setPixelRGBA(x * N + dx, z * N + dz, 0);
                    continue;
                }
                // Turns the packed map colour id into an ABGR colour for `NativeImage`.
                int abgr = MapColor.getColorFromPackedId(packed);
                int h = i < hs.length ? hs[i] & 0xFF : 0;
                // one depth factor per neighbouring cell (cheap raised-relief shading)
                float fw = relief(h, neighbour(hs, px, w, l, x - 1, z));
                float fe = relief(h, neighbour(hs, px, w, l, x + 1, z));
                float fn = relief(h, neighbour(hs, px, w, l, x, z - 1));
                float fs = relief(h, neighbour(hs, px, w, l, x, z + 1));
                for (int dz = 0; dz < N; dz++) for (int dx = 0; dx < N; dx++) {
                    // edges of the cell follow the factor of that side
                    float f = 1f;
                    // Only border pixels of the cell take a side factor, and corner pixels take
                    // two. Example: a west neighbour 2 higher gives 0.78 on the left column, while
                    // the inner 2×2 pixels keep the plain colour.
                    if (dx == 0) f *= fw; else if (dx == N - 1) f *= fe;
                    if (dz == 0) f *= fn; else if (dz == N - 1) f *= fs;
                    img.setPixelRGBA(x * N + dx, z * N + dz, scale(abgr, f));
                }
            }
            DynamicTexture tex = new DynamicTexture(img);
            // Ids are numbered in room order, matching the index used in `textureIds`.
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "dungeon_map/room_" + (n++));
            tm.register(id, tex);
            textures.add(tex);
            textureIds.add(id);
        }
    }

    /**
     * Sprite plus RGB tint multipliers used to colour a block cell.
     */
    private record Look(net.minecraft.client.renderer.texture.TextureAtlasSprite sp, float r, float g, float b) {}

    /**
     * On a cache miss, the sprite and tint are resolved from the block atlas, and the result is
     * cached even when it falls back.
     */
    private static Look look(int id) {
        Look c = LOOKS.get(id);
        if (c != null) return c;
        var mc = Minecraft.getInstance();
        var atlas = mc.getTextureAtlas(net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS);
        BlockState st = Block.stateById(id);
        var sp = (net.minecraft.client.renderer.texture.TextureAtlasSprite) null;
        int tint = 0xFFFFFFFF;
        try {
            var fs = st.getFluidState();
            // Liquid blocks take their fluid's still texture and tint colour instead of a model
            // face.
            if (st.getBlock() instanceof net.minecraft.world.level.block.LiquidBlock && !fs.isEmpty()) {
                var ext = net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions.of(fs);
                sp = atlas.apply(ext.getStillTexture());
                tint = ext.getTintColor();
            } else {
                var model = mc.getBlockRenderer().getBlockModel(st);
                // Fixed seed, so models with random variants give the same quads every time.
                var rnd = net.minecraft.util.RandomSource.create(42L);
                // prefer the top face of the block
                net.minecraft.client.renderer.block.model.BakedQuad best = null;
                // Prefers the first up-culled quad, then any unculled quad facing up, then the
                // model's particle icon.
                for (var q : model.getQuads(st, net.minecraft.core.Direction.UP, rnd)) { best = q; break; }
                if (best == null) for (var q : model.getQuads(st, null, rnd))
                    if (q.getDirection() == net.minecraft.core.Direction.UP) { best = q; break; }
                sp = best != null ? best.getSprite() : model.getParticleIcon();
                if (best != null && best.isTinted())
                    tint = mc.getBlockColors().getColor(st, null, null, best.getTintIndex());
            }
        } catch (Throwable ignored) {}
        if (sp == null) sp = atlas.apply(net.minecraft.client.renderer.texture.MissingTextureAtlasSprite.getLocation());
        float r = 1f, g = 1f, b = 1f;
        // Only the RGB bytes of the tint are used; its alpha byte is dropped.
        if (tint != 0xFFFFFFFF && tint != -1) {
            r = ((tint >> 16) & 255) / 255f; g = ((tint >> 8) & 255) / 255f; b = (tint & 255) / 255f;
        }
        Look lk = new Look(sp, r, g, b);
        LOOKS.put(id, lk);
        return lk;
    }

    /** Draws a room cell by cell with the block textures, shaded by the height steps
     *  to the neighbouring cells. */
    private static void drawBlocks(GuiGraphics g, DungeonMap.Room r,
                                   double ox, double oy, double cxBlock, double czBlock,
                                   double ppb, float k, float a) {
        // Flushes pending GUI draws before the custom batch so the layering holds.
        g.flush();
        int w = r.width(), l = r.length();
        int[] bl = r.blocks();
        byte[] hs = r.heights();
        Matrix4f m = g.pose().last().pose();
        int gw = g.guiWidth(), gh = g.guiHeight();
        // Reads only the scale and translation of the pose, to cull cells in screen space; the
        // cells themselves are still built through the full matrix.
        float mxs = m.m00(), mxt = m.m30(), mys = m.m11(), myt = m.m31();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        var buf = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        // Squares are exactly ppb wide, so neighbouring cells touch without gaps.
        float s = (float) ppb; // ONE square per cell: edges meet the neighbours
        for (int z = 0; z < l; z++) for (int x = 0; x < w; x++) {
            int i = z * w + x;
            int id = bl[i];
            // Block id 0 marks an empty cell.
            if (id == 0) continue;
            float x0 = (float) sx(ox, cxBlock, ppb, r.box().minX() + x);
            float y0 = (float) sy(oy, czBlock, ppb, r.box().minZ() + z);
            float x1 = x0 + s, y1 = y0 + s;
            float qx0 = x0 * mxs + mxt, qx1 = x1 * mxs + mxt,
                  qy0 = y0 * mys + myt, qy1 = y1 * mys + myt;
            // skip cells well outside the screen
            if (qx1 < -48 || qy1 < -48 || qx0 > gw + 48 || qy0 > gh + 48) continue;
            Look lk = look(id < 0 ? STONE_ID : id);
            int h = i < hs.length ? hs[i] & 0xFF : 0;
            // Cells at height 255 get 0.74, others 0.94, both times the floor factor `k`.
            float base = id < 0 ? 0f : (h == 255 ? 0.74f : 0.94f) * k; // negative ids draw black
            // each vertex is shaded by the two sides meeting at its corner
            float fw = edge(h, nb(hs, bl, w, l, x - 1, z)), fe = edge(h, nb(hs, bl, w, l, x + 1, z));
            float fn = edge(h, nb(hs, bl, w, l, x, z - 1)), fs = edge(h, nb(hs, bl, w, l, x, z + 1));
            var sp = lk.sp();
            // bottom-left, bottom-right, top-right, top-left
            vert(buf, m, x0, y1, sp.getU0(), sp.getV1(), lk, base * fw * fs, a);
            vert(buf, m, x1, y1, sp.getU1(), sp.getV1(), lk, base * fe * fs, a);
            vert(buf, m, x1, y0, sp.getU1(), sp.getV0(), lk, base * fe * fn, a);
            vert(buf, m, x0, y0, sp.getU0(), sp.getV0(), lk, base * fw * fn, a);
        }
        // `build` yields null when no vertex was added, for example when every cell is empty or
        // culled; then nothing is drawn.
        var mesh = buf.build();
        if (mesh != null) BufferUploader.drawWithShader(mesh);
        RenderSystem.enableDepthTest();
    }

    private static void vert(com.mojang.blaze3d.vertex.BufferBuilder buf, Matrix4f m,
                             float x, float y, float u, float v, Look lk, float f, float a) {
        // Colours are capped at 1, since brightening factors such as 1.07 can push a tinted
        // channel past it.
        buf.addVertex(m, x, y, 0).setUv(u, v)
           .setColor(Math.min(1f, lk.r() * f), Math.min(1f, lk.g() * f),
                     Math.min(1f, lk.b() * f), a);
    }

    /**
     * Returns -1 for an out-of-range, empty or height-less neighbour, otherwise its unsigned
     * height.
     */
    private static int nb(byte[] hs, int[] bl, int w, int l, int x, int z) {
        if (x < 0 || z < 0 || x >= w || z >= l) return -1;
        int i = z * w + x;
        return bl[i] == 0 || i >= hs.length ? -1 : hs[i] & 0xFF;
    }

    /** Edge shade: a neighbour 2+ higher (or at 255) darkens strongly, 1 higher
     *  mildly, a lower one brightens. */
    private static float edge(int h, int n) {
        // Example with h = 3: a neighbour at 5 gives 0.66, at 4 gives 0.82, at 2 gives 1.07. A
        // cell at 255 is never shaded.
        if (n < 0 || n == h || h == 255) return 1f;
        if (n == 255 || n - h >= 2) return 0.66f;
        return n > h ? 0.82f : 1.07f;
    }

    /**
     * Like `nb`, but emptiness comes from the pixel byte being 0.
     */
    private static int neighbour(byte[] hs, byte[] px, int w, int l, int x, int z) {
        if (x < 0 || z < 0 || x >= w || z >= l) return -1;
        int i = z * w + x;
        return i >= px.length || px[i] == 0 || i >= hs.length ? -1 : hs[i] & 0xFF;
    }

    /** Relief factor for one side: higher neighbours darken, lower ones brighten. */
    private static float relief(int h, int n) {
        // Example with h = 10: a neighbour at 12 gives 0.78, at 14 gives 0.62, at 8 gives 1.10, at
        // 6 gives 1.22. A cell at 255 beside a non-255 neighbour gives 0.80.
        if (n < 0 || n == h) return 1f;
        if (h == 255) return n == 255 ? 1f : 0.80f;
        if (n == 255 || n > h) return n - h < 3 && n != 255 ? 0.78f : 0.62f; // a wall
        return n <= h - 3 ? 1.22f : 1.10f;
    }

    /**
     * Red sits in the low byte (ABGR). Alpha is kept, and each channel is clamped to 255: red 200
     * × 1.22 = 244, while × 1.3 = 260 becomes 255.
     */
    private static int scale(int abgr, float f) {
        int a = abgr >>> 24, b = (abgr >> 16) & 255, g = (abgr >> 8) & 255, r = abgr & 255;
        r = Math.min(255, Math.round(r * f));
        g = Math.min(255, Math.round(g * f));
        b = Math.min(255, Math.round(b * f));
        return (a << 24) | (b << 16) | (g << 8) | r;
    }

    // ---- drawing -----------------------------------------------------------

    public static String poiIcon(String kind) {
        // Maps a POI kind to a `MapIcons` name; unknown kinds share the generic icon.
        return switch (kind) {
            case "cle" -> "etoile";
            case "coffre" -> "coffre";
            case "boss" -> "boss";
            case "arrivee" -> "portail";
            case "sortie" -> "teleportation";
            default -> "point_interet"; // every other POI
        };
    }

    /** Pixel-snaps the map origin so the whole map moves as ONE image, then draws it
     *  through {@link #drawAt}. */
    public static void draw(GuiGraphics g, double ox, double oy, double cxBlock, double czBlock,
                     double ppb, int iconSize, boolean labels) {
        // Draws nothing without a snapshot.
        if (current == null) return;
        if (baked()) { // already pixel-stable: tiles and labels all share cxBlock
            drawBaked(g, ox, oy, cxBlock, czBlock, ppb, iconSize, labels);
            return;
        }
        // `orgX`/`orgY` are the screen position of world origin (0, 0). The floored part goes to
        // `drawAt` and the fraction to the pose, so every rounded edge shifts by the same
        // sub-pixel. Example: ox = 100, cxBlock = 10.3, ppb = 3 gives orgX = 69.1, passed as 69
        // with a 0.1 translate.
        double orgX = ox - cxBlock * ppb, orgY = oy - czBlock * ppb;
        double bx = Math.floor(orgX), by = Math.floor(orgY);
        g.pose().pushPose();
        g.pose().translate((float) (orgX - bx), (float) (orgY - by), 0);
        drawAt(g, bx, by, 0, 0, ppb, iconSize, labels);
        g.pose().popPose();
    }

    private static void drawAt(GuiGraphics g, double ox, double oy,
                       double cxBlock, double czBlock, double ppb, int iconSize, boolean labels) {
        DungeonMapPacket p = current;
        if (p == null) return;
        // Textures are rebuilt here only when the snapshot object changed.
        ensureTextures();
        LocalPlayer me = Minecraft.getInstance().player;
        // Without a player, height 0 is used for every level test.
        int py = me == null ? 0 : me.blockPosition().getY();

        // WHOLE sections, nearest to the player's level last → drawn on top
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < p.rooms().size(); i++) order.add(i);
        final int pyf = py;
        // Sorts by descending level distance so the player's floor is drawn last; `List.sort` is
        // stable, so rooms at equal distance keep their packet order.
        order.sort((x, y) -> Integer.compare(
                -levelDistance(p.rooms().get(x).box(), pyf),
                -levelDistance(p.rooms().get(y).box(), pyf)));

        // parent links, skipped when either room lies above the player
        for (DungeonMap.Room r : p.rooms()) {
            // A negative or out-of-range parent index means no link.
            if (r.parent() < 0 || r.parent() >= p.rooms().size()) continue;
            DungeonMap.Room q = p.rooms().get(r.parent());
            if (above(r.box(), py) || above(q.box(), py)) continue;
            // Links join room centres with a faint, translucent white dotted line.
            line(g, sx(ox, cxBlock, ppb, cx(r.box())), sy(oy, czBlock, ppb, cz(r.box())),
                 sx(ox, cxBlock, ppb, cx(q.box())), sy(oy, czBlock, ppb, cz(q.box())), 0x38FFFFFF);
        }
        // all the surfaces first, then the titles, then the POI icons
        g.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        for (int idx : order) {
            DungeonMap.Room r = p.rooms().get(idx);
            BoundingBox b = r.box();
            // Rooms wholly above the player are not drawn.
            if (above(b, py)) continue;
            int x0 = (int) Math.round(sx(ox, cxBlock, ppb, b.minX()));
            // Box maxima are inclusive, so +1 gives the far edge of the last block.
            int x1 = (int) Math.round(sx(ox, cxBlock, ppb, b.maxX() + 1));
            int y0 = (int) Math.round(sy(oy, czBlock, ppb, b.minZ()));
            int y1 = (int) Math.round(sy(oy, czBlock, ppb, b.maxZ() + 1));
            boolean level = levelDistance(b, py) == 0;
            // Rooms on other floors are drawn at 62% brightness and 45% alpha.
            float k = level ? 1f : 0.62f, a = level ? 1f : 0.45f; // other floors fade
            // rooms with a full block array draw their blocks; the others fall back
            // to the room texture
            if (r.blocks() != null && r.blocks().length == r.width() * r.length()) {
                drawBlocks(g, r, ox, oy, cxBlock, czBlock, ppb, k, a);
                continue;
            }
            // Skips rooms under one pixel, and rooms with no texture at this index.
            if (x1 - x0 < 1 || y1 - y0 < 1 || idx >= textureIds.size()) continue;
            RenderSystem.setShaderColor(k, k, k, a);
            // Blits the whole supersampled texture (4 pixels per cell) stretched over the room's
            // pixel rectangle.
            g.blit(textureIds.get(idx), x0, y0, x1 - x0, y1 - y0,
                   0, 0, r.width() * 4, r.length() * 4, r.width() * 4, r.length() * 4);
        }
        // Resets the shader colour so later GUI draws aren't tinted.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
        if (labels) {
            // titles only for rooms on the player's level
            Font font = Minecraft.getInstance().font;
            final float T = 0.7f; // title scale
            for (int idx : order) {
                DungeonMap.Room r = p.rooms().get(idx);
                BoundingBox b = r.box();
                int x0 = (int) Math.round(sx(ox, cxBlock, ppb, b.minX()));
                int x1 = (int) Math.round(sx(ox, cxBlock, ppb, b.maxX() + 1));
                int y0 = (int) Math.round(sy(oy, czBlock, ppb, b.minZ()));
                int y1 = (int) Math.round(sy(oy, czBlock, ppb, b.maxZ() + 1));
                // Rooms smaller than 30×12 pixels get no title.
                if (x1 - x0 < 30 || y1 - y0 < 12) continue; // too small for a legible title
                boolean level = levelDistance(b, py) == 0;
                if (!level) continue;
                String t = shortTitle(r.title());
                // shorten until it fits
                while (font.width(t) * T > (x1 - x0) * 1.7 && t.length() > 4)
                    t = t.substring(0, t.length() - 2) + "…";
                int tw = font.width(t);
                // Centres the scaled title horizontally and places it 9 pixels above the room's
                // far edge; the backdrop pads it by 2 pixels.
                int tx = (x0 + x1) / 2 - Math.round(tw * T / 2), ty = y1 - 9;
                g.fill(tx - 2, ty - 1, tx + Math.round(tw * T) + 2, ty + 7, 0x90000000);
                g.pose().pushPose();
                g.pose().translate(tx, ty, 0);
                g.pose().scale(T, T, 1f);
                g.drawString(font, t, 0, 0, level ? 0xFFFFFFFF : 0xFFC0C0C0, false);
                g.pose().popPose();
            }
            // Flushes so the titles are committed before the icons draw.
            g.flush();
        }

        // One icon per POI: full on the player's level, dimmed and smaller on other
        // levels, hidden when above the player.
        for (DungeonMap.Poi x : p.pois()) {
            int ix = (int) Math.round(sx(ox, cxBlock, ppb, x.pos().getX() + 0.5));
            int iy = (int) Math.round(sy(oy, czBlock, ppb, x.pos().getZ() + 0.5));
            // -1 hides the icon, 0 draws it at full size, and 1 draws it dimmed at 60% size
            // (minimum 4); iconSize 12 gives 7.
            int st = poiState(p, x, py);
            if (st < 0) continue; // above the visible floor
            boolean near = st == 0;
            if (!near) RenderSystem.setShaderColor(0.6f, 0.6f, 0.6f, 0.35f);
            MapIcons.draw(g, poiIcon(x.kind()), ix, iy, near ? iconSize : Math.max(4, Math.round(iconSize * 0.6f)));
            if (!near) RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
    }

    /** Auto-fit on the WHOLE dungeon: the frame is chosen from the footprint of every
     *  room, never the player's surroundings.
     *  Returns {anchor X (block centre), anchor Y, pixels per block}. */
    public static double[] fit(int x, int y, int w, int h, int pad) {
        DungeonMapPacket p = current;
        // With no snapshot it returns centre (0, 0) at 1 pixel per block.
        if (p == null) return new double[]{0, 0, 1};
        // anchor at the CENTRE of the footprint, NOT at the player
        if (baked()) {
            // fit on the tilted view: the map is judged as it is displayed
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE,
                maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (DungeonMap.Room r : p.rooms()) {
                BoundingBox b = r.box();
                minX = Math.min(minX, b.minX()); maxX = Math.max(maxX, b.maxX() + 1);
                minY = Math.min(minY, b.minY()); maxY = Math.max(maxY, b.maxY() + 1);
                minZ = Math.min(minZ, b.minZ()); maxZ = Math.max(maxZ, b.maxZ() + 1);
            }
            // Vertical extent in tilted units: the top comes from the smallest Z at the greatest
            // height, the bottom from the reverse.
            double vmin = minZ * SIN - maxY * COS, vmax = maxZ * SIN - minY * COS;
            double ppb = Math.min((w - 2.0 * pad) / Math.max(1, maxX - minX),
                    (h - 2.0 * pad) / Math.max(1.0, vmax - vmin));
            // Scale is clamped to the range 0.5 to 10 pixels per block.
            ppb = Math.max(0.5, Math.min(10, ppb));
            LocalPlayer me = Minecraft.getInstance().player;
            double camY = me == null ? (minY + maxY) / 2.0 : me.getY();
            return new double[]{(minX + maxX) / 2.0,
                    ((vmin + vmax) / 2.0 + camY * COS) / SIN, ppb};
        }
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (DungeonMap.Room r : p.rooms()) {
            minX = Math.min(minX, r.box().minX()); maxX = Math.max(maxX, r.box().maxX() + 1);
            minZ = Math.min(minZ, r.box().minZ()); maxZ = Math.max(maxZ, r.box().maxZ() + 1);
        }
        // Example: a 200×150 area with pad 10 and a 60×40-block footprint gives min(180/60,
        // 130/40) = 3, centred on the footprint.
        double ppb = Math.min((w - 2.0 * pad) / Math.max(1, maxX - minX),
                (h - 2.0 * pad) / Math.max(1, maxZ - minZ));
        ppb = Math.max(0.5, Math.min(10, ppb));
        return new double[]{(minX + maxX) / 2.0, (minZ + maxZ) / 2.0, ppb};
    }

    /** Arrow at the player's exact position; it turns with his yaw. */
    public static void drawPlayer(GuiGraphics g, double ox, double oy,
                           double cxBlock, double czBlock, double ppb, float size) {
        // Draws nothing when there is no local player.
        LocalPlayer me = Minecraft.getInstance().player;
        if (me == null) return;
        double x = sx(ox, cxBlock, ppb, me.getX());
        // Same as `sy` while `zScale` is 1.
        double y = oy + (me.getZ() - czBlock) * zScale() * ppb;
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        // Rotates about the player's point by yaw plus 180°, then shifts by half the size, so the
        // arrow turns around its own centre.
        g.pose().mulPose(Axis.ZP.rotationDegrees(me.getYRot() + 180f));
        g.pose().translate(-size / 2.0, -size / 2.0, 0);
        g.flush();
        RenderSystem.enableBlend();
        // The full 32×32 icon texture is scaled to `size` pixels.
        g.blit(MapIcons.tex("fleche_joueur"), 0, 0, (int) size, (int) size, 0, 0, 32, 32, 32, 32);
        RenderSystem.disableBlend();
        g.pose().popPose();
    }

    /** 0 when the player is on the section's level, otherwise the vertical distance
     *  in blocks between the player and the section. */
    private static int levelDistance(BoundingBox b, int py) {
        // Example box with Y 10 to 15: py 9 gives 0, py 8 gives 2, py 18 gives 3.
        if (py >= b.minY() - 1 && py <= b.maxY()) return 0; // one block below still counts
        return py < b.minY() ? b.minY() - py : py - b.maxY();
    }

    /** True when the section lies entirely above the player. */
    private static boolean above(BoundingBox b, int py) {
        // Uses the same one-block margin as `levelDistance`. With minY 10, py 9 is not above but
        // py 8 is.
        return b.minY() - 1 > py;
    }

    /**
     * POI state: 0 = on the player's level, 1 = on another visible level,
     * -1 = above the player. A POI inside a room is judged by that room; a POI
     * outside any room is compared to the player's height instead.
     */
    public static int poiState(DungeonMapPacket p, DungeonMap.Poi x, int py) {
        // The first room whose box holds the POI decides, so with overlapping boxes the room order
        // matters.
        for (DungeonMap.Room r : p.rooms()) {
            if (!r.box().isInside(x.pos())) continue;
            if (above(r.box(), py)) return -1;
            return levelDistance(r.box(), py) == 0 ? 0 : 1;
        }
        int d = Math.abs(x.pos().getY() - py);
        // Outside all rooms: within 5 blocks counts as level, higher is hidden, lower is dimmed.
        return d <= 5 ? 0 : x.pos().getY() > py ? -1 : 1;
    }

    private static double sx(double ox, double cxBlock, double ppb, double bx) {
        // Linear map from block X to screen X, centred on `cxBlock`.
        return ox + (bx - cxBlock) * ppb;
    }

    private static double sy(double oy, double czBlock, double ppb, double bz) {
        return oy + (bz - czBlock) * ppb;
    }

    private static double cx(BoundingBox b) {
        // Centre of an inclusive span: minX 4 and maxX 7 give 6.0.
        return (b.minX() + b.maxX() + 1) / 2.0;
    }

    private static double cz(BoundingBox b) {
        return (b.minZ() + b.maxZ() + 1) / 2.0;
    }

    /** Drops what follows " — " or " : " and caps the length at 24 characters. */
    private static String shortTitle(String t) {
        // A separator at index 0 is left in place, because only positive positions cut.
        int i = t.indexOf(" — ");
        if (i > 0) t = t.substring(0, i);
        i = t.indexOf(" : ");
        if (i > 0) t = t.substring(0, i);
        // Titles over 24 characters keep 23 plus an ellipsis, so they stay at 24.
        return t.length() > 24 ? t.substring(0, 23) + "…" : t;
    }

    private static void line(GuiGraphics g, double x0, double y0, double x1, double y1, int color) {
        double dx = x1 - x0, dy = y1 - y0;
        // Uses one step per pixel along the longer axis and plots n + 1 one-pixel dots, so both
        // ends are drawn; a zero-length line draws nothing.
        int n = (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy)));
        if (n <= 0) return;
        for (int i = 0; i <= n; i++) {
            int x = (int) Math.round(x0 + dx * i / n);
            int y = (int) Math.round(y0 + dy * i / n);
            g.fill(x, y, x + 1, y + 1, color);
        }
    }

    /** One baked tile on the GPU. */
    private record Baked(int u, int v, int tex) {}
}

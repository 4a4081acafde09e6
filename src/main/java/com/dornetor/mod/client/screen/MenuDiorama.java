/*
 * Loads a gzip-compressed grid of tile heights and colors once, and turns it into static colored
 * quad meshes. The meshes are split into distance bands from the center, and again by whether each
 * tile falls inside the MenuBlocks crop rectangle; a fading sea disc goes underneath. render draws
 * them into a double-resolution offscreen target with its own perspective camera, reveals bands
 * outward from an intro progress value, then stretches that target over the panel. Every draw
 * first goes through ready(), which triggers the single load; all meshes are static state shared
 * by render and drawWorld.
 */
package com.dornetor.mod.client.screen;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * Maquette du quartier, lue depuis menu/diorama.bin (hauteurs et couleurs par case).
 *
 * Deux choix techniques :
 *  - un VertexBuffer PAR ANNEAU de distance au centre : ainsi l'intro peut dérouler
 *    la construction du centre vers les bords, le relief « jaillissant » comme une
 *    maquette qui sort du plateau ;
 *  - rendu dans une cible hors écran en double résolution, puis plaquée sur le
 *    panneau en une seule quad.
 */
public final class MenuDiorama {
    private static final ResourceLocation DATA =
        ResourceLocation.fromNamespaceAndPath("foxdeathmod", "menu/diorama.bin");
    /** Échelle : chaque bloc = S unités écran. */
    public static final float S = 0.01f;
    /** Hauteur d'un bloc (y = bloc+1 au-dessus de la mer) = V unités écran. */
    public static final float V = 0.012f;

    /**
     * land is set to whichever band buffer was uploaded last, and only serves as the "something
     * was built" flag that ready() tests.
     */
    private static VertexBuffer land, sea;
    /**
     * Both the build and draw loops walk 2 × RINGS indices; the upper half maps to ringsIn.
     */
    static final int RINGS = 28;
    /**
     * rings holds tiles outside the crop rectangle and ringsIn holds those inside it; a slot stays
     * null when its band received no tile.
     */
    private static VertexBuffer[] rings, ringsIn;
    /**
     * Set before reading, so a missing or corrupt file is tried only once and ready() keeps
     * returning false afterwards.
     */
    private static boolean tried;
    private static float halfW, halfD;
    /** Cible hors écran du quartier, effacée à chaque frame puis plaquée sur le
     *  panneau. */
    private static com.mojang.blaze3d.pipeline.TextureTarget target;
    /** Origine monde du quartier. */
    private static int originX, originZ;

    private MenuDiorama() {}

    /**
     * Loads lazily on the first call; returns true only when at least one band mesh was uploaded.
     */
    public static boolean ready() {
        if (!tried) load();
        return land != null;
    }

    private static void load() {
        tried = true;
        try (var in = Minecraft.getInstance().getResourceManager().open(DATA);
             var d = new java.io.DataInputStream(new java.io.BufferedInputStream(
                 new java.util.zip.GZIPInputStream(in)))) {
            // Big-endian layout: 4 skipped bytes, then width, height, cell size and world origin X
            // and Z as ints, then sea level as a short. Then, row by row at index i + j * w, each
            // tile has a short height and three color bytes packed as 0xRRGGBB.
            byte[] magic = new byte[4]; d.readFully(magic);
            int w = d.readInt(), h = d.readInt(), cell = d.readInt();
            originX = d.readInt();
            originZ = d.readInt();
            int seaY = d.readShort();
            short[] ys = new short[w * h]; int[] cs = new int[w * h];
            for (int i = 0; i < w * h; i++) {
                ys[i] = d.readShort();
                cs[i] = (d.readUnsignedByte() << 16) | (d.readUnsignedByte() << 8) | d.readUnsignedByte();
            }
            build(w, h, cell, seaY, ys, cs);
        } catch (Exception ex) {
            // Any read or build failure is only logged; land stays null, so nothing is drawn.
            LogUtils.getLogger().warn("[Menu] maquette du quartier illisible : {}", ex.toString());
        }
    }

    /** Hauteur écran du dessus d'une case, 0 hors grille ou case vide. */
    private static float top(short[] ys, int w, int h, int i, int j, int seaY) {
        // Out-of-grid and empty neighbours both give 0, the sea-plane height, so edge tiles get
        // walls down to the water.
        if (i < 0 || j < 0 || i >= w || j >= h) return 0;
        short y = ys[i + j * w];
        // Example: with seaY 62, a tile top at y 62 gives (62 + 1 − 62) × 0.012 = 0.012.
        return y == Short.MIN_VALUE ? 0 : (y + 1 - seaY) * V;
    }

    /** Construit un maillage par anneau (hors et dans la parcelle des vrais blocs)
     *  puis le disque de mer. */
    private static void build(int w, int h, int cell, int seaY, short[] ys, int[] cs) {
        // Example: 100 tiles of cell 2 make 200 blocks × 0.01 = 2 units, so halfW = 1.
        halfW = w * cell * S / 2f;
        halfD = h * cell * S / 2f;
        MenuBlocks.frame(originX, originZ, seaY, halfW, halfD);
        float c = cell * S;
        // crop() is read only after frame() has received the same origin, sea level and extents.
        int[] crop = MenuBlocks.crop();
        // Un tampon mémoire par anneau.
        com.mojang.blaze3d.vertex.ByteBufferBuilder[] mem = new com.mojang.blaze3d.vertex.ByteBufferBuilder[RINGS * 2];
        com.mojang.blaze3d.vertex.BufferBuilder[] bs = new com.mojang.blaze3d.vertex.BufferBuilder[RINGS * 2];
        // Each builder gets its own 256 KiB starting block (1 << 18 bytes), so every band can be
        // filled in a single pass over the grid.
        for (int r = 0; r < RINGS * 2; r++) {
            mem[r] = new com.mojang.blaze3d.vertex.ByteBufferBuilder(1 << 18);
            bs[r] = new com.mojang.blaze3d.vertex.BufferBuilder(mem[r], com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_COLOR);
        }
        // maxR is the distance from the center to a grid corner, the farthest any tile center can
        // lie.
        float maxR = (float) Math.hypot(halfW, halfD);
        int quads = 0;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                short y = ys[i + j * w];
                if (y == Short.MIN_VALUE) continue;
                // Subtracting the half extents puts the grid's middle at the origin, which render
                // rotates around.
                float x0 = i * c - halfW, x1 = x0 + c;
                float z0 = j * c - halfD, z1 = z0 + c;
                int wx = originX + i * cell, wz = originZ + j * cell;
                // The tile's world corner is compared with crop read as x, z, width, depth; with
                // no crop, every tile goes to the outer set.
                boolean in = crop != null && wx >= crop[0] && wx < crop[0] + crop[2] && wz >= crop[1] && wz < crop[1] + crop[3];
                // The band is the tile center's distance over maxR, times RINGS × 1.15, clamped to
                // the last band. A center at half of maxR gives 0.5 × 28 × 1.15 = 16.1, so band
                // 16, and anything past about 87% of maxR lands in band 27. Inside tiles are
                // offset by RINGS.
                var b = bs[Math.min(RINGS - 1, (int) (Math.hypot(x0 + c / 2, z0 + c / 2) / maxR * RINGS * 1.15f)) + (in ? RINGS : 0)];
                float t = (y + 1 - seaY) * V;
                int col = cs[i + j * w];
                // Micro-grain ANCRÉ aux cases : calme mais sans à-plats plastifiés.
                int hsh = i * 73856093 ^ j * 19349663;
                // Bits 8 to 11 of the hash give 0..15, so grain spans 0.95 to 0.95 + 15/150 = 1.05
                // and is identical for a tile on every build.
                float grain = 0.95f + ((hsh >>> 8) & 15) / 150f;
                // Éclaircissement DOUX avec l'altitude (crêtes montagne lisibles).
                float lift = Math.min(1.12f, 1f + (y - seaY) * 0.0008f) * grain;
                // Dessus de la tuile, puis une face latérale de chaque côté où le
                // voisin est plus BAS.
                quad(b, col, lift, x0, t, z0, x0, t, z1, x1, t, z1, x1, t, z0);
                quads++;
                // Walls are emitted only toward lower neighbours, so each step is drawn once, by
                // the higher tile, and equal heights get no wall.
                float tn = top(ys, w, h, i, j - 1, seaY), ts = top(ys, w, h, i, j + 1, seaY);
                float tw = top(ys, w, h, i - 1, j, seaY), te = top(ys, w, h, i + 1, j, seaY);
                // The j − 1, j + 1, i − 1 and i + 1 walls have fixed shades of 0.80, 0.60, 0.90
                // and 0.70, so the four orientations read apart; each wall spans from the
                // neighbour's top up to this tile's top.
                if (tn < t) { side(b, col, 0.80f * grain, x0, tn, z0, x1, tn, z0, x1, t, z0, x0, t, z0, t - tn); quads++; }
                if (ts < t) { side(b, col, 0.60f * grain, x0, ts, z1, x1, ts, z1, x1, t, z1, x0, t, z1, t - ts); quads++; }
                if (tw < t) { side(b, col, 0.90f * grain, x0, tw, z0, x0, tw, z1, x0, t, z1, x0, t, z0, t - tw); quads++; }
                if (te < t) { side(b, col, 0.70f * grain, x1, te, z0, x1, te, z1, x1, t, z1, x1, t, z0, t - te); quads++; }
            }
        }
        rings = new VertexBuffer[RINGS]; ringsIn = new VertexBuffer[RINGS];
        for (int r = 0; r < RINGS * 2; r++) {
            // build() returns null for a builder that got no vertices, which leaves that slot
            // null; its memory is closed either way.
            var mesh = bs[r].build();
            if (mesh != null) {
                var vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
                vb.bind();
                vb.upload(mesh);
                if (r < RINGS) rings[r] = vb; else ringsIn[r - RINGS] = vb;
                land = vb;
            }
            mem[r].close();
        }
        // Without any land mesh, no sea is built and ready() reports false.
        if (land == null) return;

        // Mer sous la maquette : disque opaque au centre, fondu vers le large
        // (alpha 0 au bord extérieur).
        var sb = Tesselator.getInstance().begin(com.mojang.blaze3d.vertex.VertexFormat.Mode.TRIANGLES,
            com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_COLOR);
        float rIn = Math.max(halfW, halfD) * 0.98f, rOut = Math.max(halfW, halfD) * 1.55f;
        // The water plane sits at 0.006, half of V, so tiles whose top is at 0 lie under it while
        // tiles one block higher stand clear.
        float ys0 = 0.006f;
        int n = 96;
        // Each of the 96 segments emits one opaque center triangle plus two triangles bridging rIn
        // to rOut, with alpha falling from 255 to 0.
        for (int k = 0; k < n; k++) {
            double a0 = k * Math.PI * 2 / n, a1 = (k + 1) * Math.PI * 2 / n;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            // eau (r,g,b,a) × 255 — centre #1F4E86
            sb.addVertex(0, ys0, 0).setColor(31, 78, 134, 255);
            sb.addVertex(c0 * rIn, ys0, s0 * rIn).setColor(29, 71, 124, 255);
            sb.addVertex(c1 * rIn, ys0, s1 * rIn).setColor(29, 71, 124, 255);
            sb.addVertex(c0 * rIn, ys0, s0 * rIn).setColor(29, 71, 124, 255);
            sb.addVertex(c0 * rOut, ys0, s0 * rOut).setColor(16, 32, 54, 0);
            sb.addVertex(c1 * rOut, ys0, s1 * rOut).setColor(16, 32, 54, 0);
            sb.addVertex(c0 * rIn, ys0, s0 * rIn).setColor(29, 71, 124, 255);
            sb.addVertex(c1 * rOut, ys0, s1 * rOut).setColor(16, 32, 54, 0);
            sb.addVertex(c1 * rIn, ys0, s1 * rIn).setColor(29, 71, 124, 255);
        }
        var sm = sb.build();
        if (sm != null) { sea = new VertexBuffer(VertexBuffer.Usage.STATIC); sea.bind(); sea.upload(sm); }

        VertexBuffer.unbind();
        LogUtils.getLogger().info("[Menu] maquette du quartier : {} × {} cases, {} faces",
            w, h, quads);
    }

    /** Face verticale colorée : teinte `k` en haut, assombrie vers le bas selon
     *  la hauteur de la marche. */
    private static void side(com.mojang.blaze3d.vertex.BufferBuilder b, int col, float k,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float height) {
        // The bottom edge darkens with step height: a 0.05 step gives 1 − 0.3 = 0.7 of k, and any
        // step of 0.075 or more (about six blocks) bottoms out at 0.55.
        float low = k * Math.max(0.55f, 1f - height * 6f);
        int r0 = Math.min(255, Math.round(((col >> 16) & 255) * low)), g0 = Math.min(255, Math.round(((col >> 8) & 255) * low)), b0 = Math.min(255, Math.round((col & 255) * low));
        int r1 = Math.min(255, Math.round(((col >> 16) & 255) * k)), g1 = Math.min(255, Math.round(((col >> 8) & 255) * k)), b1 = Math.min(255, Math.round((col & 255) * k));
        // a and b form the low edge and take the darker color; c and d form the top edge.
        b.addVertex(ax, ay, az).setColor(r0, g0, b0, 255);
        b.addVertex(bx, by, bz).setColor(r0, g0, b0, 255);
        b.addVertex(cx, cy, cz).setColor(r1, g1, b1, 255);
        b.addVertex(dx, dy, dz).setColor(r1, g1, b1, 255);
    }

    /** Quad coloré (k = ombrage), sens quelconque (rendu non-cull). */
    private static void quad(com.mojang.blaze3d.vertex.BufferBuilder b, int col, float k,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz) {
        // Channels are clamped to 255 because lift × grain can exceed 1.
        int r = Math.min(255, Math.round(((col >> 16) & 255) * k)), g = Math.min(255, Math.round(((col >> 8) & 255) * k)), bl = Math.min(255, Math.round((col & 255) * k));
        b.addVertex(ax, ay, az).setColor(r, g, bl, 255);
        b.addVertex(bx, by, bz).setColor(r, g, bl, 255);
        b.addVertex(cx, cy, cz).setColor(r, g, bl, 255);
        b.addVertex(dx, dy, dz).setColor(r, g, bl, 255);
    }

    /** Trace la maquette pour une taille panel et une phase t (secondes).
     *  @param shift décalage horizontal du quartier en largeurs de panneau.
     *  @param built avancement de l'ANIM D'ENTRÉE [0..1] : le centre d'abord,
     *  les bords en dernier — le relief « sort du plateau ». */
    static void render(int guiW, int guiH, float t, float shift) { render(guiW, guiH, t, shift, 1f); }

    static void render(int guiW, int guiH, float t, float shift, float built) {
        if (!ready()) return;
        var mc = Minecraft.getInstance();
        // SSAA ×2 : rendu en double résolution, réduit à l'affichage.
        int W = mc.getWindow().getWidth() * 2, H = mc.getWindow().getHeight() * 2;
        if (target == null) {
            target = new com.mojang.blaze3d.pipeline.TextureTarget(W, H, true, Minecraft.ON_OSX);
        } else if (target.width != W || target.height != H) {
            target.resize(W, H, Minecraft.ON_OSX);
        }
        target.setFilterMode(GL11.GL_LINEAR);
        target.setClearColor(0.047f, 0.051f, 0.071f, 1f);
        // Clearing and then bindWrite(true) make the target current with its own viewport, so the
        // backdrop and meshes land in it rather than on screen.
        target.clear(Minecraft.ON_OSX);
        target.bindWrite(true);
        // Fond de saison.
        com.dornetor.mod.client.screen.MenuSeasons.backdrop(t);

        // Perspective dédiée à la cible (ratio de la cible).
        float aspect = (float) W / Math.max(1, H);
        var proj = new Matrix4f().perspective((float) Math.toRadians(30), aspect, 0.5f, 400f);
        // The previous projection and sorting are saved so the GUI drawn afterwards gets them
        // back.
        var saved = new org.joml.Matrix4f(com.mojang.blaze3d.systems.RenderSystem.getProjectionMatrix());
        var sortSaved = com.mojang.blaze3d.systems.RenderSystem.getVertexSorting();
        com.mojang.blaze3d.systems.RenderSystem.setProjectionMatrix(proj, com.mojang.blaze3d.vertex.VertexSorting.DISTANCE_TO_ORIGIN);

        // Demi-angle vertical du champ de vision.
        float ang = (float) Math.toRadians(15);
        float span = Math.max(halfW, halfD);
        // Recul pour que le quartier remplisse le champ ; le décalage horizontal
        // est proportionnel à cette distance.
        float y = -span * 0.08f, z = -(span / (float) Math.tan(ang) * 0.98f);
        // Half the visible width at depth −z is −z × tan 15° × aspect, so shift 1 slides the scene
        // by one full visible width. With span 1, z ≈ −1/0.268 × 0.98 ≈ −3.66.
        float dx = shift * 2f * -z * (float) Math.tan(ang) * aspect;
        // Vue plongeante, rotation lente autour du centre.
        Matrix4f mv = new Matrix4f().translate(dx, y, z)
            .rotateX((float) Math.toRadians(33))
            .rotateY((float) Math.toRadians(t * 2.6f + 25));

        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.depthFunc(GL11.GL_LEQUAL);
        com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
        // Culling is off because quad winding is arbitrary.
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
        // prog counts finished bands: built 0.5 gives 14.
        float prog = Math.max(0, Math.min(1, built)) * RINGS;
        // Vrais blocs de la parcelle une fois prêts ; sinon les anneaux intérieurs
        // de la maquette tiennent lieu.
        MenuBlocks.start();
        MenuBlocks.pump();
        boolean real = MenuBlocks.complete();
        if (real) MenuBlocks.render(mv, proj, prog, RINGS);
        for (int r = 0; r < RINGS * 2; r++) {
            VertexBuffer vb = r < RINGS ? rings[r] : ringsIn[r - RINGS];
            // A band shows once prog reaches its index; inside and outside bands with the same
            // index appear together.
            if (vb == null || (r % RINGS) > prog) continue;
            // Avec les vrais blocs, les anneaux de la parcelle ne sont pas dessinés.
            if (real && r >= RINGS) continue;
            // L'anneau en cours d'arrivée monte depuis le dessous.
            float f = Math.min(1, prog - (r % RINGS));
            var m = mv;
            if (f < 1) { float e = 1 - (1 - f) * (1 - f) * (1 - f); m = new Matrix4f(mv).translate(0, -(1 - e) * 0.90f, 0); }
            vb.bind();
            vb.drawWithShader(m, proj, GameRenderer.getPositionColorShader());
        }
        if (sea != null) {
            com.mojang.blaze3d.systems.RenderSystem.enableBlend();
            com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
            // Blending without depth writes lets the fading rim blend over the backdrop, while
            // land already in the depth buffer still hides the water beneath it.
            com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
            sea.bind();
            sea.drawWithShader(mv, proj, GameRenderer.getPositionColorShader());
            com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
            com.mojang.blaze3d.systems.RenderSystem.disableBlend();
        }
        VertexBuffer.unbind();

        // Projection d'origine restaurée, retour à l'écran principal.
        com.mojang.blaze3d.systems.RenderSystem.setProjectionMatrix(saved, sortSaved);
        mc.getMainRenderTarget().bindWrite(true);

        // Depth test is off so the panel quad is never rejected by the main target's depth
        // contents.
        com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();

        // Blit de la cible sur tout le panneau.
        com.mojang.blaze3d.systems.RenderSystem.setShader(GameRenderer::getPositionTexShader);
        com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, target.getColorTextureId());
        var q = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // V = 0 goes to the bottom edge guiH because texture rows start at the bottom while GUI y
        // grows downward. Linear filtering averages the doubled resolution down.
        q.addVertex(0, guiH, 0).setUv(0, 0);
        q.addVertex(guiW, guiH, 0).setUv(1, 0);
        q.addVertex(guiW, 0, 0).setUv(1, 1);
        q.addVertex(0, 0, 0).setUv(0, 1);
        BufferUploader.drawWithShader(q.buildOrThrow());

        // render switched depth test and culling off, so both are turned back on for later
        // drawing.
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.enableCull();
    }

    static void close() {
        // Only the offscreen target is freed; the meshes stay loaded.
        if (target != null) { target.destroyBuffers(); target = null; }
    }

    /**
     * Draws every band, inside and outside, with the caller's matrices, ignoring intro progress
     * and leaving out the sea.
     */
    public static void drawWorld(Matrix4f mv, Matrix4f proj) {
        if (!ready()) return;
        for (int r = 0; r < RINGS * 2; r++) {
            VertexBuffer vb = r < RINGS ? rings[r] : ringsIn[r - RINGS];
            if (vb != null) {
                vb.bind();
                vb.drawWithShader(mv, proj, GameRenderer.getPositionColorShader());
            }
        }
        VertexBuffer.unbind();
    }
}

/*
 * Builds a real-block scale model for the main-menu panorama from a gzipped resource and draws it
 * ring by ring. load reads the footprint, a palette of block states and run-length columns; work,
 * off the render thread, splits the footprint into 64-block tiles, ranks them by distance from the
 * panorama centre, and meshes each tile with the game's block renderer against Fake, which answers
 * neighbour queries from the same columns. Finished meshes pass through the READY queue; pump
 * uploads them on the render thread and render draws them. frame must run before building, and
 * free tears everything down once a world is shown with no screen open.
 */
package com.dornetor.mod.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Matrix4f;

/**
 * Mode alternatif du panorama du menu principal : la maquette construite avec
 * les vrais blocs, au lieu des cubes du mode voxel.
 *
 * <p>Le lot est découpé en sections de 64×64 ; chacune reçoit ses
 * {@link BufferBuilder} (solide, cutout, translucide), remplis par le
 * {@link BlockRenderDispatcher} du jeu sur un faux niveau ({@link Fake}), avec
 * l'origine décalée au coin de la section, puis stockés en
 * {@link VertexBuffer} ordinaires, rendus dans le repère local de la section.
 *
 * <p>La construction se fait hors du thread de rendu, section par section ;
 * l'upload est distribué sur les frames ({@link #pump()}). Un bloc dont le
 * rendu plante est compté et ignoré.
 */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class MenuBlocks {

    /** Drapeau : le mode vrais blocs est désactivé. */
    static final boolean ENABLED = false;

    /**
     * Static-only holder; never instantiated.
     */
    private MenuBlocks() {
    }

    // ==== Le lot ==============================================================

    private static final ResourceLocation DATA = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "menu/blocs.bin");
    /** Taille d'une section, en blocs. */
    private static final int TILE = 64;
    /** Lumière maximale : les subtilités d'éclairage ne sont pas le sujet. */
    private static final int LIGHT = 0x00F000F0;

    /**
     * Footprint origin (X0, Z0) and size in blocks (W along x, D along z), read from the header;
     * columns are indexed z*W+x relative to the origin.
     */
    private static int X0, Z0, W, D;
    /** Colonnes compactées : pour chaque colonne, la liste (y départ, taille, état). */
    private static int[] colStart;        // index par colonne (z*W+x), sentinelle en fin
    private static short[] runs;          // (y0, longueur, puis 'longueur' états en palette)
    /**
     * Indexed by the entries of runs; a string that fails to parse becomes air, so indices stay
     * aligned with the file.
     */
    private static BlockState[] palette;

    private static int[] crop;
    private static boolean cropRead;

    static int[] crop() {
        return null;
    }

    // ==== État runtime ========================================================

    private static final class Tile {
        /**
         * Multiples of TILE from the footprint origin; the last tile in a row or column may extend
         * past the footprint, and the build loop clamps it.
         */
        final int tx, tz;      // coin NW, coordonnées du monde
        /**
         * 0..27; a tile draws only once render's prog reaches this value.
         */
        int ring;              // rang d'arrivée en anneaux polaires
        VertexBuffer solid, cutout, translucent;
        Tile(int tx, int tz) { this.tx = tx; this.tz = tz; }
    }

    /**
     * The ByteBufferBuilders back the three meshes, so they must stay open until pump has uploaded
     * them or free has closed the meshes.
     */
    private record Built(Tile t, MeshData s, MeshData c, MeshData tr, ByteBufferBuilder[] mem) {}

    /**
     * The only hand-off between the worker and the render thread; both producer and consumer poll
     * it without locking.
     */
    private static final ConcurrentLinkedQueue<Built> READY = new ConcurrentLinkedQueue<>();
    /** null tant que le lot n'est pas lu. */
    private static List<Tile> tiles;
    /** Sections à construire ; -1 = pas commencé. */
    private static volatile int total = -1;
    /**
     * Touched only by pump and free; complete() compares it against total.
     */
    private static int uploaded;
    private static Thread worker;
    /**
     * Set by free; the worker checks it between tiles and while waiting on back-pressure.
     */
    private static volatile boolean cancel;
    /**
     * Set when load throws, before any tile exists.
     */
    private static volatile boolean failed;

    /** Cadre du panorama, poussé par {@link #frame}. */
    private static int dX0, dZ0, seaY;
    /**
     * Half extents of the panorama in scaled units; they centre the model and give the maximum
     * radius used for ring ranking.
     */
    private static float halfW, halfD;

    /** Où et comment poser la maquette. */
    static void frame(int x0, int z0, int sea, float hw, float hd) {
        // work reads these to rank tiles, so frame must be called before the build starts or every
        // ring is computed from zeros.
        dX0 = x0; dZ0 = z0; seaY = sea; halfW = hw; halfD = hd;
    }

    /** Prêt à remplacer le voxel ? (tout construit et tout téléversé) */
    static boolean complete() {
        // total is -1 before reading and 0 for an empty footprint, so both report false.
        return total > 0 && uploaded >= total;
    }

    /** Téléverse au plus 8 sections construites sur cette frame. */
    static void pump() {
        // At most 8 tiles per frame keeps upload cost bounded; the worker's back-pressure limit of
        // 6 means the queue usually empties in one frame.
        for (var k = 0; k < 8; k++) {
            var b = READY.poll();
            if (b == null) break;
            b.t.solid = upload(b.s);
            b.t.cutout = upload(b.c);
            b.t.translucent = upload(b.tr);
            // The meshes have been copied to the GPU, so their backing memory is released here.
            for (var m : b.mem) m.close();
            uploaded++;
        }
        if (complete() && uploaded == total && tiles != null && !logged) {
            logged = true;
            LogUtils.getLogger().info("[Menu] maquette en vrais blocs prête : {} carrés", total);
        }
    }
    private static boolean logged;

    /**
     * Returns null for a null mesh (a layer with no vertices); drawLayer skips null buffers.
     * Unbinding afterwards leaves no buffer bound for later drawing.
     */
    private static VertexBuffer upload(MeshData m) {
        if (m == null) return null;
        var vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
        vb.bind();
        vb.upload(m);
        VertexBuffer.unbind();
        return vb;
    }

    /** Altitude du bas du lot, lue dans l'en-tête. */
    private static int YB_DATA;

    /**
     * prog is the arrival progress in ring units. Fog start is pushed to the maximum so the model
     * is never fogged, and the saved value is restored at the end.
     */
    static void render(Matrix4f mv, Matrix4f proj, float prog, int rings) {
        if (tiles == null) return;
        var mc = Minecraft.getInstance();
        RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS);
        mc.gameRenderer.lightTexture().turnOnLightLayer();
        var savedFog = RenderSystem.getShaderFogStart();
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        // Solid and cutout are drawn opaque with depth writes first, so the translucent pass can
        // depth-test against them.
        RenderSystem.disableBlend();
        drawLayer(mv, proj, prog, 0, GameRenderer.getRendertypeSolidShader());
        drawLayer(mv, proj, prog, 1, GameRenderer.getRendertypeCutoutMippedShader());
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Translucent surfaces test depth but do not write it, so one water surface does not hide
        // another behind it.
        RenderSystem.depthMask(false);
        drawLayer(mv, proj, prog, 2, GameRenderer.getRendertypeTranslucentShader());
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        // The rings argument is not used here.
        VertexBuffer.unbind();
        mc.gameRenderer.lightTexture().turnOffLightLayer();
        RenderSystem.setShaderFogStart(savedFog);
    }

    /**
     * layer 0, 1, 2 selects the solid, cutout or translucent buffer of each tile; a missing shader
     * skips the whole layer.
     */
    private static void drawLayer(Matrix4f mv, Matrix4f proj, float prog, int layer, ShaderInstance sh) {
        if (sh == null) return;
        float S = 0.01f;   // échelle horizontale
        float V = 0.012f;  // échelle verticale, un peu relevée
        for (var t : tiles) {
            var vb = layer == 0 ? t.solid : layer == 1 ? t.cutout : t.translucent;
            if (vb == null || t.ring > prog) continue;
            // Surgissement : chaque section monte depuis 0.9 plus bas jusqu'à
            // sa place, avec un amorti cubique.
            float f = Math.min(1f, prog - t.ring);
            var m = new Matrix4f(mv);
            if (f < 1f) {
                float e = 1f - (1f - f) * (1f - f) * (1f - f);
                m.translate(0, -(1f - e) * 0.9f, 0);
            }
            // Coordonnées du monde recentrées sur le cadre du panorama.
            m.translate((t.tx - dX0) * S - halfW, (YB_DATA - seaY) * V, (t.tz - dZ0) * S - halfD)
             .scale(S, V, S);
            // Les sommets sont déjà dans le repère de la section : on annule
            // l'offset de chunk du shader.
            if (sh.CHUNK_OFFSET != null) sh.CHUNK_OFFSET.set(0f, 0f, 0f);
            // Bound just before drawing because each tile and layer has its own buffer.
            vb.bind();
            vb.drawWithShader(m, proj, sh);
        }
    }

    /** En jeu, hors de tout écran : la maquette n'a plus lieu d'être. */
    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post e) {
        var mc = Minecraft.getInstance();
        // Only frees when something is loaded or building, so idle ticks cost nothing.
        if (mc.level != null && mc.screen == null && (tiles != null || worker != null)) free();
    }

    // ==== Lecture du lot ======================================================

    static void start() {
    }

    /**
     * Cancels the worker, waits up to 2 s for it, then closes queued meshes, their memory and
     * every uploaded buffer, and resets counters so complete() goes false.
     */
    static void free() {
        cancel = true;
        var w = worker;
        if (w != null) {
            try {
                w.join(2000);
            } catch (InterruptedException ignored) {
            }
        }
        worker = null;
        Built b;
        while ((b = READY.poll()) != null) {
            if (b.s != null) b.s.close();
            if (b.c != null) b.c.close();
            if (b.tr != null) b.tr.close();
            for (var m : b.mem) m.close();
        }
        if (tiles != null) {
            for (var t : tiles) {
                if (t.solid != null) t.solid.close();
                if (t.cutout != null) t.cutout.close();
                if (t.translucent != null) t.translucent.close();
            }
        }
        tiles = null;
        total = -1;
        uploaded = 0;
        logged = false;
        colStart = null;
        runs = null;
        palette = null;
    }

    /**
     * Runs off the render thread; a reading failure aborts before any tile is published.
     */
    private static void work() {
        long t0 = System.currentTimeMillis();
        try {
            load();
        } catch (Exception ex) {
            failed = true;
            LogUtils.getLogger().warn("[Menu] maquette en vrais blocs illisible : {}", ex.toString());
            return;
        }
        // Les sections, triées par anneau d'arrivée selon leur distance au
        // centre du panorama.
        var list = new ArrayList<Tile>();
        // Must match the horizontal scale S of drawLayer so rings track where tiles are actually
        // drawn.
        float S1 = 0.01f;
        // Distance from the centre to a corner of the panorama, the largest radius a centred tile
        // reaches.
        float maxR = (float) Math.hypot(halfW, halfD);
        for (int tz = Z0; tz < Z0 + D; tz += TILE) {
            for (int tx = X0; tx < X0 + W; tx += TILE) {
                var t = new Tile(tx, tz);
                float cx = (tx + TILE / 2f - dX0) * S1 - halfW;
                float cz = (tz + TILE / 2f - dZ0) * S1 - halfD;
                // Example: halfW = 2, halfD = 1.5 gives maxR = 2.5; a tile centre at (1.25, 0)
                // gives 0.5 * 28 * 1.15 = 16.1, ring 16. The 1.15 factor lets outer tiles reach
                // the cap of 27 before the corner.
                t.ring = Math.min(27,
                        (int) (Math.hypot(cx, cz) / maxR * 28.0 * 1.15f));
                list.add(t);
            }
        }
        // Centre tiles are built and uploaded first, matching the order in which they rise in.
        list.sort(Comparator.comparingInt(t -> t.ring));
        // Publié tout de suite : le compte est connu avant la construction.
        tiles = list;
        total = list.size();
        // Shared by every tile: neighbour lookups cross tile borders, so faces between tiles are
        // culled correctly.
        var level = new Fake();
        var br = Minecraft.getInstance().getBlockRenderer();
        var rnd = RandomSource.create();
        var pose = new PoseStack();
        int blocks = 0;
        // Keyed by block id plus exception text, counting repeats of the same failure.
        var fails = new java.util.HashMap<String, Integer>();
        for (var t : list) {
            // Contre-pression : on attend tant que plus de 6 sections
            // construites attendent l'upload.
            while (READY.size() > 6 && !cancel) {
                try {
                    Thread.sleep(15);
                } catch (InterruptedException ex) {
                    return;
                }
            }
            // Also catches a cancel that arrived during a wait that ended normally.
            if (cancel) return;

            var mem = new ByteBufferBuilder[]{
                    new ByteBufferBuilder(65536), new ByteBufferBuilder(16384), new ByteBufferBuilder(4096)};
            var bs = new BufferBuilder(mem[0], VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
            var bc = new BufferBuilder(mem[1], VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
            var bt = new BufferBuilder(mem[2], VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
            var p = new BlockPos.MutableBlockPos();
            // Clamped to the footprint so a partial edge tile reads no column outside it.
            for (int z = t.tz; z < Math.min(t.tz + TILE, Z0 + D); z++) {
                for (int x = t.tx; x < Math.min(t.tx + TILE, X0 + W); x++) {
                    // Column index relative to the footprint; colStart[ci + 1] is the end of this
                    // column, valid for the last column thanks to the sentinel.
                    int ci = (z - Z0) * W + (x - X0);
                    // Each run occupies 2 + length shorts: start y, length, then one palette index
                    // per block stacked upward.
                    for (int q = colStart[ci]; q < colStart[ci + 1]; ) {
                        int y0 = runs[q], len = runs[q + 1];
                        for (int k = 0; k < len; k++) {
                            var st = palette[runs[q + 2 + k]];
                            p.set(x, y0 + k, z);
                            blocks++;
                            // Throwable is caught so one failing block model drops only that
                            // block, not the tile or the worker.
                            try {
                                emit(br, level, st, p, t, pose, rnd, bs, bc, bt);
                            } catch (Throwable ex) {
                                var id = st.getBlock().builtInRegistryHolder().key().location() + " : " + ex;
                                fails.merge(id, 1, Integer::sum);
                            }
                        }
                        q += 2 + len;
                    }
                }
            }
            // A layer with no vertices yields a null mesh, which upload turns into a null buffer.
            READY.add(new Built(t, bs.build(), bc.build(), bt.build(), mem));
        }
        LogUtils.getLogger().info("[Menu] maquette : {} blocs construits en {} s",
                blocks, (System.currentTimeMillis() - t0) / 1000);
        // The 12 most frequent failures, most frequent first.
        fails.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).limit(12)
                .forEach(e -> LogUtils.getLogger().warn("[Menu] bloc non dessiné ×{} : {}", e.getValue(), e.getKey()));
    }

    /** Dessine un emplacement (bloc + éventuel liquide) dans les bons buffers. */
    private static void emit(BlockRenderDispatcher br, Fake level, BlockState st, BlockPos p, Tile t,
                             PoseStack pose, RandomSource rnd, BufferBuilder bs, BufferBuilder bc, BufferBuilder bt) {
        // The liquid is emitted before the render-shape check, so a block whose shape is not
        // MODEL, such as a water source, still shows its fluid.
        var fl = st.getFluidState();
        if (!fl.isEmpty()) {
            var rt = ItemBlockRenderTypes.getRenderLayer(fl);
            // Le liquide est émis relativement à sa section de 16 (multiples
            // de 16) : on le décale vers l'origine de la section de 64.
            int ox = (p.getX() & ~15) - t.tx;
            int oy = (p.getY() & ~15) - YB_DATA;
            int oz = (p.getZ() & ~15) - t.tz;
            // Liquid goes to the translucent buffer only for the translucent layer; any other
            // fluid layer goes to solid.
            br.renderLiquid(p, level, new Offset(rt == RenderType.translucent() ? bt : bs, ox, oy, oz), st, fl);
        }
        // Shapes other than MODEL are skipped after their fluid is drawn.
        if (st.getRenderShape() != RenderShape.MODEL) return;
        // Les feuilles sont dessinées à la main, en cube plein dans le buffer solide.
        if (st.is(net.minecraft.tags.BlockTags.LEAVES)) {
            leaves(br, level, st, p, t, bs); return;
        }
        var model = br.getBlockModel(st);
        var types = model.getRenderTypes(st, rnd, net.neoforged.neoforge.client.model.data.ModelData.EMPTY);
        for (var rt : types) {
            // Translucent and solid get their own buffers; every other render type goes to the
            // cutout buffer.
            var b = rt == RenderType.translucent() ? bt : rt == RenderType.solid() ? bs : bc;
            pose.pushPose();
            // Vertex coordinates are relative to the tile corner and YB_DATA, matching the
            // translation in drawLayer.
            pose.translate(p.getX() - t.tx, p.getY() - YB_DATA, p.getZ() - t.tz);
            // Side culling is on, so faces hidden by neighbours from Fake are dropped.
            br.renderBatched(st, p, level, pose, b, true, rnd,
                    net.neoforged.neoforge.client.model.data.ModelData.EMPTY, rt);
            pose.popPose();
        }
    }

    /**
     * Les feuilles : un cube teinté avec la texture de particule du modèle,
     * faces cachées contre les autres feuilles et les blocs opaques.
     */
    private static void leaves(BlockRenderDispatcher br, Fake level, BlockState st, BlockPos p, Tile t, BufferBuilder b) {
        var sp = br.getBlockModel(st).getParticleIcon(net.neoforged.neoforge.client.model.data.ModelData.EMPTY);
        // -1 means no tint and is treated as white.
        int tint = Minecraft.getInstance().getBlockColors().getColor(st, level, p, 0);
        int r0 = tint == -1 ? 255 : (tint >> 16) & 255;
        int g0 = tint == -1 ? 255 : (tint >> 8) & 255;
        int b0 = tint == -1 ? 255 : tint & 255;
        // Same tile-local origin as the model path in emit.
        float x = p.getX() - t.tx, y = p.getY() - YB_DATA, z = p.getZ() - t.tz;
        float u0 = sp.getU0(), u1 = sp.getU1(), v0 = sp.getV0(), v1 = sp.getV1();
        var n = new BlockPos.MutableBlockPos();
        for (var d : Direction.values()) {
            var nb = level.getBlockState(n.setWithOffset(p, d));
            // Face visible contre l'air, ou contre un bloc qui n'est ni une
            // feuille ni opaque.
            if (!(nb.isAir() || (!nb.is(net.minecraft.tags.BlockTags.LEAVES) && !nb.canOcclude()))) continue;
            // Example: a west face with red 200 gets 200 * 0.6 = 120.
            float k = level.getShade(d, true);
            int cr = (int) (r0 * k), cg = (int) (g0 * k), cb = (int) (b0 * k);
            // The corners come in the order of the uv array on the next line, so each corner gets
            // its matching texture corner.
            float[][] v = face(d, x, y, z);
            float[][] uv = {{u0, v1}, {u0, v0}, {u1, v0}, {u1, v1}};
            for (int i = 3; i >= 0; i--)
                b.addVertex(v[i][0], v[i][1], v[i][2])
                        .setColor(cr, cg, cb, 255).setUv(uv[i][0], uv[i][1])
                        .setLight(LIGHT).setNormal(d.getStepX(), d.getStepY(), d.getStepZ());
        }
    }

    /** Les quatre coins d'une face du cube unité posé en (x, y, z). */
    private static float[][] face(Direction d, float x, float y, float z) {
        // Lowercase values are the low faces of the cube and uppercase the high ones, one block
        // away.
        float X = x + 1, Y = y + 1, Z = z + 1;
        return switch (d) {
            case UP -> new float[][]{{x, Y, Z}, {x, Y, z}, {X, Y, z}, {X, Y, Z}};
            case DOWN -> new float[][]{{x, y, z}, {x, y, Z}, {X, y, Z}, {X, y, z}};
            case NORTH -> new float[][]{{X, y, z}, {X, Y, z}, {x, Y, z}, {x, y, z}};
            case SOUTH -> new float[][]{{x, y, Z}, {x, Y, Z}, {X, Y, Z}, {X, y, Z}};
            case WEST -> new float[][]{{x, y, z}, {x, Y, z}, {x, Y, Z}, {x, y, Z}};
            case EAST -> new float[][]{{X, y, Z}, {X, Y, Z}, {X, Y, z}, {X, y, z}};
        };
    }

    /**
     * Header order: 4-byte ASCII tag, int X0, Z0, W, D, short bottom altitude, int palette count;
     * then the palette and W*D columns in z-major order.
     */
    private static void load() throws Exception {
        try (var in = Minecraft.getInstance().getResourceManager().open(DATA);
             var d = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in), 65536))) {
            var magic = new byte[4];
            d.readFully(magic);
            // Any other tag aborts the read; work then sets failed.
            if (!"BLC1".equals(new String(magic, StandardCharsets.US_ASCII))) throw new IllegalStateException("format");
            X0 = d.readInt();
            Z0 = d.readInt();
            W = d.readInt();
            D = d.readInt();
            YB_DATA = d.readShort();
            int n = d.readInt();
            palette = new BlockState[n];
            var lookup = BuiltInRegistries.BLOCK.asLookup();
            for (int i = 0; i < n; i++) {
                // Each palette entry is a length-prefixed UTF-8 block-state string.
                var b = new byte[d.readUnsignedShort()];
                d.readFully(b);
                var s = new String(b, StandardCharsets.UTF_8);
                BlockState st;
                try {
                    st = BlockStateParser.parseForBlock(lookup, s, false).blockState();
                } catch (Exception ignored) {
                    st = Blocks.AIR.defaultBlockState();
                }
                palette[i] = st;
            }
            // Colonnes compactées dans un seul tableau, agrandi au besoin.
            colStart = new int[W * D + 1];
            // Starts at 1M shorts; since a run needs at most 2 + 255 slots, one doubling always
            // makes enough room.
            var buf = new short[1 << 20];
            int len = 0;
            for (int c = 0; c < W * D; c++) {
                colStart[c] = len;
                // Per column: a run count, then for each run a signed short y, an unsigned byte
                // length and that many varint palette indices.
                int nr = d.readUnsignedByte();
                for (int r = 0; r < nr; r++) {
                    int y = d.readShort();
                    int l = d.readUnsignedByte();
                    if (len + 2 + l > buf.length) buf = java.util.Arrays.copyOf(buf, buf.length * 2);
                    buf[len++] = (short) y;
                    buf[len++] = (short) l;
                    for (int k = 0; k < l; k++) {
                        // varint lu octet par octet
                        int v = 0, sh = 0, bt;
                        // Seven bits per byte, low group first, high bit meaning more follows:
                        // bytes 0x96 0x01 give 0x16 | (1 << 7) = 150.
                        do {
                            bt = d.readUnsignedByte();
                            v |= (bt & 0x7F) << sh;
                            sh += 7;
                        } while ((bt & 0x80) != 0);
                        buf[len++] = (short) v;
                    }
                }
            }
            // Sentinel, so the end of the last column is read the same way as any other.
            colStart[W * D] = len;
            // Trimmed to the used length.
            runs = java.util.Arrays.copyOf(buf, len);
        }
    }

    // ==== Faux niveau =========================================================

    /**
     * Le voisinage lu dans les colonnes du lot : pierre sous chaque colonne,
     * air au-dessus et hors du lot ; pas d'entités de bloc, lumière pleine.
     */
    private static final class Fake implements BlockAndTintGetter {
        private static final BlockState STONE = Blocks.STONE.defaultBlockState();
        private static final BlockState AIR = Blocks.AIR.defaultBlockState();

        @Override
        public BlockState getBlockState(BlockPos pos) {
            int x = pos.getX(), z = pos.getZ();
            // Outside the footprint is air, so faces on the outer edge of the model stay visible.
            if (x < X0 || z < Z0 || x >= X0 + W || z >= Z0 + D) return AIR;
            int ci = (z - Z0) * W + (x - X0);
            int y = pos.getY();
            int q = colStart[ci], end = colStart[ci + 1];
            // An empty column is all air.
            if (q >= end) return AIR;
            // Below the first run is stone, so bottom faces of the lowest blocks are culled.
            if (y < runs[q]) return STONE; // sous la colonne enregistrée
            while (q < end) {
                int y0 = runs[q], len = runs[q + 1];
                if (y < y0) return AIR;
                // Example: runs (60, 3, a, b, c, 70, 1, d): y 59 is stone, y 61 is b, y 65 falls
                // in the gap and is air, y 70 is d, y 80 is air.
                if (y < y0 + len) return palette[runs[q + 2 + (y - y0)]];
                q += 2 + len;
            }
            return AIR;
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            // Fluids come from the same block states, so waterlogged blocks report their liquid.
            return getBlockState(pos).getFluidState();
        }

        @Override
        public net.minecraft.world.level.block.entity.BlockEntity getBlockEntity(BlockPos pos) {
            // No block entities exist here.
            return null;
        }

        @Override
        public int getHeight() {
            // Covers y -64 to 319 together with getMinBuildHeight.
            return 384;
        }

        @Override
        public int getMinBuildHeight() {
            return -64;
        }

        @Override
        public net.minecraft.world.level.lighting.LevelLightEngine getLightEngine() {
            // No light engine; brightness comes from the fixed values below.
            return null;
        }

        @Override
        public int getBrightness(net.minecraft.world.level.LightLayer layer, BlockPos pos) {
            return 15;
        }

        @Override
        public int getRawBrightness(BlockPos pos, int amount) {
            // Full sky light less the darkening amount.
            return 15 - amount;
        }

        @Override
        public float getShade(net.minecraft.core.Direction d, boolean shade) {
            // Unshaded requests get full brightness; otherwise each face direction gets a fixed
            // factor.
            if (!shade) return 1f;
            return switch (d) {
                case UP -> 1.0f;
                case DOWN -> 0.5f;
                case NORTH, SOUTH -> 0.8f;
                case WEST, EAST -> 0.6f;
            };
        }

        @Override
        public int getBlockTint(BlockPos pos, net.minecraft.world.level.ColorResolver r) {
            // Couleurs génériques fixes : l'herbe verte et l'eau bleue sans
            // consulter de vrai biome.
            if (r == net.minecraft.client.renderer.BiomeColors.WATER_COLOR_RESOLVER) return 0x3F76E4;
            // Any resolver other than water or foliage, grass included, gets the last value.
            if (r == net.minecraft.client.renderer.BiomeColors.FOLIAGE_COLOR_RESOLVER) return 0x6FA33A;
            return 0x86B556;
        }
    }

    /** Vue qui décale chaque sommet de (ox, oy, oz). */
    private record Offset(VertexConsumer to, float ox, float oy, float oz) implements VertexConsumer {
        /**
         * Only positions are shifted; colour, UVs and normals pass through unchanged.
         */
        @Override public VertexConsumer addVertex(float x, float y, float z) { to.addVertex(x + ox, y + oy, z + oz); return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { to.setColor(r, g, b, a); return this; }
        @Override public VertexConsumer setUv(float u, float v) { to.setUv(u, v); return this; }
        @Override public VertexConsumer setUv1(int u, int v) { to.setUv1(u, v); return this; }
        @Override public VertexConsumer setUv2(int u, int v) { to.setUv2(u, v); return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { to.setNormal(x, y, z); return this; }
    }
}

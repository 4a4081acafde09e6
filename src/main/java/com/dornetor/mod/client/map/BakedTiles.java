/*
 * Draws a server-provided map as square image tiles at six detail levels, each level covering
 * twice the span of the one below. Each draw syncs to the current world, uploads a few decoded
 * images, picks a level from the zoom and paints every visible tile, falling back to a loaded
 * ancestor or the four children. It then queues the wanted tiles by distance from the view centre.
 * A tile is first read from a per-server, per-dimension folder on the pool threads and only then
 * asked of the server. Replies are saved to disk and decoded on the pool, and results come back to
 * the drawing side through READY.
 */
package com.dornetor.mod.client.map;

import com.dornetor.mod.network.MapBakedPackets;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.renderer.GameRenderer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

/**
 * Les images de carte du serveur, par paliers de détail.
 *
 * Les images sont gardées sur le disque du joueur ; lectures et écritures
 * se font dans un thread, jamais dans la boucle de rendu.
 */
public final class BakedTiles {
    /**
     * A tile at level l spans UNITS << l world units, so 128 at level 0 and 4096 at level 5.
     */
    private static final int MAX_LOD = 5;
    private static final int UNITS = 128;

    /**
     * Every image must be exactly SIZE by SIZE pixels; upload drops any other size.
     */
    private static final int SIZE = 512;
    /**
     * Enforced by evict, which frees the least recently used texture once the count goes over.
     */
    private static final int MAX_TEX = 140;   // plafond de textures GPU
    /** Images envoyées au GPU par trame. */
    private static final int MAX_UPLOAD = 3;
    /** Demandes réseau en attente à la fois. */
    private static final int MAX_ASK = 6;
    /** Lectures disque en cours à la fois. */
    private static final int MAX_DISK = 4;
    /** Couleur du fond de mer (ARGB). */
    private static final int SEA = 0xFF006BA6;
    /** Délai avant de redemander une tuile au serveur. */
    private static final long RECHECK_MS = 45000L;
    /** Une demande sans réponse libère sa place au bout de ce temps. */
    private static final long ASK_TIMEOUT_MS = 15000L;

    private BakedTiles() {}

    /**
     * One entry per (lod, u, v), created by want and kept in ALL. Its flags track where it stands
     * in the disk read, the server request and the GPU upload.
     */
    private static final class Tile {
        final int lod, u, v;
        int tex = -1;          // texture GPU, -1 si aucune
        long stamp;            // instant de la capture
        long lastUsed;
        long lastCheck;        // dernière réponse reçue du serveur
        long askedAt;          // instant de la dernière question au serveur
        boolean none;          // le serveur n'a rien
        boolean diskDone;      // lecture disque faite
        boolean diskBusy;      // lecture en cours
        boolean asking;        // question en vol
        /**
         * Squared distance from the view centre in tile units; pump handles lower values first.
         */
        double prio;

        Tile(int lod, int u, int v) {
            this.lod = lod;
            this.u = u;
            this.v = v;
        }
    }

    /** Une image lue ou reçue, rendue à la boucle de rendu. */
    private record Done(Object ctx, Tile tile, NativeImage img, long stamp, boolean fromDisk) {}

    private static final Long2ObjectOpenHashMap<Tile> ALL = new Long2ObjectOpenHashMap<>();
    /**
     * Refilled on each draw and emptied by pump; the same tile can appear many times.
     */
    private static final List<Tile> WANTED = new ArrayList<>();
    /**
     * The only hand-off from the pool threads back to the drawing side; upload drains it.
     */
    private static final ConcurrentLinkedQueue<Done> READY = new ConcurrentLinkedQueue<>();
    /**
     * Daemon threads, so pending disk work never keeps the process alive.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "Carte disque");
        t.setDaemon(true);
        return t;
    });

    /**
     * Compared by reference in sync and stored in each Done, so results started under a previous
     * world are recognised and dropped.
     */
    private static ClientLevel ctx;        // monde courant (référence, pas copie)
    private static Path root;              // dossier du monde courant
    private static String dimPath = "";
    private static int textures;
    /**
     * These counters mirror the per-tile asking and diskBusy flags. Every decrement is floored at
     * zero.
     */
    private static int asking;             // demandes serveur en attente
    private static int diskBusy;           // lectures disque en cours
    private static int lastExplored = -1;
    private static long now;

    /**
     * Puts lod in bits 58 and up, and u and v in 29 bits each. Masking keeps negative indices,
     * e.g. u = -1 is stored as 0x1FFFFFFF, so indices that differ only above bit 28 share a key.
     */
    private static long key(int lod, int u, int v) {
        return ((long) lod << 58) | (((long) u & 0x1FFFFFFFL) << 29) | ((long) v & 0x1FFFFFFFL);
    }

    /** Suit le monde courant ; libère les textures du précédent. */
    private static boolean sync() {
        Minecraft mc = Minecraft.getInstance();
        // Any change of level, including to or from no world, frees all textures, forgets all
        // tiles and counters, and closes queued images. Pool work still running reports later with
        // the old world and is dropped in upload.
        if (mc.level == ctx) return ctx != null;
        // Les images du monde d'avant ne servent plus.
        for (Tile t : ALL.values()) {
            if (t.tex >= 0) TextureUtil.releaseTextureId(t.tex);
        }
        ALL.clear();
        textures = 0;
        asking = 0;
        diskBusy = 0;
        Done d;
        while ((d = READY.poll()) != null) if (d.img() != null) d.img().close();

        ctx = mc.level;
        if (ctx == null) return false;
        ServerData sd = mc.getCurrentServer();
        // Characters other than letters, digits, dot and dash become underscores, so "host:25565"
        // gives the folder "host_25565"; with no server data the folder is "local".
        String server = sd == null ? "local" : sd.ip.replaceAll("[^A-Za-z0-9.-]", "_");
        // Only the dimension path, without namespace; received matches packets against this
        // string.
        dimPath = ctx.dimension().location().getPath();
        root = mc.gameDirectory.toPath().resolve("dornetor_map").resolve(server).resolve(dimPath);
        return true;
    }

    private static Path file(Tile t) {
        // Layout: root/<lod>/<u>_<v>.png.
        return root.resolve(String.valueOf(t.lod)).resolve(t.u + "_" + t.v + ".png");
    }

    private static Tile peek(int lod, int u, int v) {
        return ALL.get(key(lod, u, v));
    }

    /**
     * Creates the tile on first request and marks it used now; the last call in a frame sets its
     * priority.
     */
    private static void want(int lod, int u, int v, double prio) {
        long k = key(lod, u, v);
        Tile t = ALL.get(k);
        if (t == null) ALL.put(k, t = new Tile(lod, u, v));
        t.lastUsed = now;
        t.prio = prio;
        WANTED.add(t);
    }

    /** Trace la carte dans le rectangle (x0, y0)-(x1, y1). */
    public static void draw(Matrix4f m, double viewX, double centerV, float ppu,
                            float sx, float sy, float x0, float y0, float x1, float y1,
                            float realScale, boolean night) {
        if (!sync()) return;
        now = System.currentTimeMillis();

        // 1. Une exploration nouvelle invalide les « non-existant » connus.
        if (ClientExplored.version() != lastExplored) {
            // Tiles the server reported empty get lastCheck cleared, so pump asks about them again
            // at once instead of waiting RECHECK_MS.
            lastExplored = ClientExplored.version();
            for (Tile t : ALL.values()) {
                if (t.none) {
                    // Ce qu'on avait nié peut exister désormais : on redemande.
                    t.lastCheck = 0L;
                }
            }
        }

        // 2. Tuiles décodées prêtes.
        upload();

        // 3. Quel palier convient à la vue ?
        int lod = Math.max(0, Math.min(MAX_LOD,
                (int) Math.floor(Math.log(4f / (ppu * realScale)) / Math.log(2) + 0.001)));
        // The level is floor(log2(4 / (ppu * realScale))) clamped to 0..5, where the 0.001 absorbs
        // rounding just under a whole number. For example, ppu * realScale = 1 gives level 2 and
        // span 512, and 4 or more gives level 0.
        double span = UNITS << lod;
        // Screen edges go to world units (viewX + (x - sx) / ppu), then to tile indices. Floor
        // keeps the left side right: -10 / 128 gives tile -1, not 0.
        int u0 = (int) Math.floor((viewX + (x0 - sx) / ppu) / span);
        int u1 = (int) Math.floor((viewX + (x1 - sx) / ppu) / span);
        int v0 = (int) Math.floor((centerV + (y0 - sy) / ppu) / span);
        int v1 = (int) Math.floor((centerV + (y1 - sy) / ppu) / span);

        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        // The tint multiplies every quad that follows, the sea included.
        float[] tint = night ? nightTint() : new float[]{1f, 1f, 1f};
        RenderSystem.setShaderColor(tint[0], tint[1], tint[2], 1f);

        // 4a. Fond uni.
        sea(m, x0, y0, x1, y1);
        // sea switched to the position-colour shader, so the textured shader is set back.
        RenderSystem.setShader(GameRenderer::getPositionTexShader);

        // 4b. Tuiles : la sienne si dispo, sinon un ancêtre, sinon les enfants.
        int floorLod = Math.min(MAX_LOD, lod + 2);
        // The view centre in tile units, used for the distance priority below.
        float cu = (float) ((viewX + (0.5f * (x0 + x1) - sx) / ppu) / span);
        float cv = (float) ((centerV + (0.5f * (y0 + y1) - sy) / ppu) / span);
        for (int v = v0; v <= v1; v++) {
            for (int u = u0; u <= u1; u++) {
                double d = (u + 0.5 - cu) * (u + 0.5 - cu) + (v + 0.5 - cv) * (v + 0.5 - cv);
                // The coarse parent is u >> (floorLod - lod). Its priority is lowered by 1000, so
                // it sorts ahead of the fine tiles.
                want(lod, u, v, d);
                // Le palier plus grossier sert de repli ; il passe devant.
                if (floorLod != lod) want(floorLod, u >> (floorLod - lod), v >> (floorLod - lod), d - 1000.0);

                // The inverse of the index step above, giving this tile's pixel edges. Edge tiles
                // may overhang the rectangle; nothing is clipped here.
                float px0 = (float) (sx + ((u * span) - viewX) * ppu);
                float px1 = (float) (sx + (((u + 1) * span) - viewX) * ppu);
                float py0 = (float) (sy + ((v * span) - centerV) * ppu);
                float py1 = (float) (sy + (((v + 1) * span) - centerV) * ppu);
                paint(m, lod, u, v, px0, py0, px1, py1);
            }
        }

        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();

        // Runs after painting, so disk reads and requests follow this frame's priorities.
        pump();
    }

    /** Le fond de mer, un seul quad. */
    private static void sea(Matrix4f m, float x0, float y0, float x1, float y1) {
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder bb = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        bb.addVertex(m, x0, y1, 0).setColor(SEA);
        bb.addVertex(m, x1, y1, 0).setColor(SEA);
        bb.addVertex(m, x1, y0, 0).setColor(SEA);
        bb.addVertex(m, x0, y0, 0).setColor(SEA);
        BufferUploader.drawWithShader(bb.buildOrThrow());
    }

    private static void paint(Matrix4f m, int lod, int u, int v,
                              float x0, float y0, float x1, float y1) {
        // Order tried: this tile's texture, a known empty tile (sea left showing), the nearest
        // loaded coarser ancestor, then the finer children.
        Tile t = peek(lod, u, v);
        if (t != null && t.tex >= 0) {
            quad(m, t.tex, x0, y0, x1, y1, 0, 0, 1, 1);
            return;
        }
        // Le serveur n'a rien ici : on laisse le fond.
        if (t != null && t.none) return;
        // 1 : le premier ancêtre chargé, dont on découpe la bonne part.
        for (int l = lod + 1; l <= MAX_LOD; l++) {
            int sh = l - lod;
            Tile a = peek(l, u >> sh, v >> sh);
            if (a != null && a.tex >= 0) {
                float n = 1f / (1 << sh);
                // Picks the ancestor's sub-square. For u = 5 and sh = 1, the ancestor is 2, the
                // remainder is 5 - 4 = 1 and n = 0.5, so s runs 0.5..1.0. Arithmetic shifts keep
                // negatives right: u = -1 gives ancestor -1 and remainder 1.
                float s0 = (u - (u >> sh << sh)) * n;
                float t0 = (v - (v >> sh << sh)) * n;
                a.lastUsed = now;
                quad(m, a.tex, x0, y0, x1, y1, s0, t0, s0 + n, t0 + n);
                return;
            }
        }
        // 2 : sinon les quatre enfants du palier plus fin, chacun dans son quart.
        if (lod == 0) return;
        for (int c = 0; c < 4; c++) {
            // Bit 0 of c picks the right column and bit 1 the bottom row, so c = 3 is (2u+1, 2v+1)
            // in the lower-right quarter. A missing child leaves its quarter to the sea.
            Tile k = peek(lod - 1, u * 2 + (c & 1), v * 2 + (c >> 1));
            if (k == null || k.tex < 0) continue;
            k.lastUsed = now;
            float qx0 = (c & 1) == 0 ? x0 : (0.5f * (x0 + x1));
            float qy0 = (c >> 1) == 0 ? y0 : (0.5f * (y0 + y1));
            float qx1 = (c & 1) == 0 ? (0.5f * (x0 + x1)) : x1;
            float qy1 = (c >> 1) == 0 ? (0.5f * (y0 + y1)) : y1;
            quad(m, k.tex, qx0, qy0, qx1, qy1, 0, 0, 1, 1);
        }
    }

    private static void quad(Matrix4f m, int tex, float x0, float y0, float x1, float y1,
                             float s0, float t0, float s1, float t1) {
        // Draws with whatever shader is current; every caller sets position-texture first.
        RenderSystem.setShaderTexture(0, tex);
        BufferBuilder bb = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // (s0, t0) lands at the corner (x0, y0), so the image's top row is drawn at y0.
        bb.addVertex(m, x0, y1, 0).setUv(s0, t1);
        bb.addVertex(m, x1, y1, 0).setUv(s1, t1);
        bb.addVertex(m, x1, y0, 0).setUv(s1, t0);
        bb.addVertex(m, x0, y0, 0).setUv(s0, t0);
        BufferUploader.drawWithShader(bb.buildOrThrow());
    }

    /**
     * Teinte de nuit de la carte, selon l'assombrissement du ciel du monde,
     * bornée entre journée pleine et nuit pleine.
     */
    public static float[] nightTint() {
        ClientLevel lvl = Minecraft.getInstance().level;
        if (lvl == null) return new float[]{1f, 1f, 1f};
        float dark = lvl.getSkyDarken(1f);
        // t is clamped to 0..1. dark = 1 gives t = 0 and a white tint; dark = 0.2 or less gives t
        // = 1 and (0.40, 0.46, 0.66), keeping blue the most.
        float t = Math.max(0f, Math.min(1f, (1f - dark) / 0.8f));
        return new float[]{1f + -0.60f * t, 1f + -0.54f * t, 1f + -0.34f * t};
    }

    /** Lit le disque, interroge le serveur et fait le ménage, en fin de trame. */
    private static void pump() {
        // Les plus proches du centre d'abord.
        WANTED.sort((a, b) -> Double.compare(a.prio, b.prio));
        for (Tile t : WANTED) {
            // A tile asks the server nothing until its disk read is done, so the request carries
            // the stamp of any saved copy that was loaded.
            if (!t.diskDone) {
                // No more than MAX_DISK reads run at once; the rest wait for a later frame.
                if (!t.diskBusy && diskBusy < MAX_DISK) readDisk(t);
                continue;
            }
            // An unanswered request gives its slot back after 15 s, so lost replies cannot hold
            // all six slots.
            if (t.asking && now - t.askedAt > ASK_TIMEOUT_MS) { t.asking = false; asking = Math.max(0, asking - 1); }
            // lastCheck starts at 0, so the first request goes out at once; after a reply the tile
            // waits 45 s before asking again.
            if (!t.asking && asking < MAX_ASK && now - t.lastCheck >= RECHECK_MS) {
                t.asking = true;
                t.askedAt = now;
                asking++;
                PacketDistributor.sendToServer(new MapBakedPackets.Request(t.lod, t.u, t.v, t.stamp));
            }
        }
        // Duplicates cause no repeat work: the flags set on the first pass block the later ones.
        WANTED.clear();

        // Pruning starts only past 6000 entries. It keeps tiles with a texture, tiles with work in
        // flight and tiles used in the last 10 s.
        if (ALL.size() > 6000) ALL.values().removeIf(t -> t.tex < 0 && !t.asking && !t.diskBusy && now - t.lastUsed > 10000);
    }

    /** Lecture du disque dans le pool ; le résultat revient par READY. */
    private static void readDisk(Tile t) {
        t.diskBusy = true;
        diskBusy++;
        // The world and path are taken on the calling thread; the task itself reads no mutable
        // statics.
        Object c = ctx;
        Path f = file(t);
        IO.execute(() -> {
            NativeImage img = null;
            long stamp = 0;
            try {
                if (Files.exists(f)) {
                    stamp = Files.getLastModifiedTime(f).toMillis();
                    try (InputStream in = Files.newInputStream(f)) {
                        img = NativeImage.read(NativeImage.Format.RGBA, in);
                    }
                }
            } catch (IOException ignored) {
                // A missing or unreadable file yields a null image and stamp 0. Done is still
                // posted so upload frees the slot and marks the read done, after which the server
                // is asked.
                stamp = 0;
            }
            READY.add(new Done(c, t, img, stamp, true));
        });
    }

    /** Une image arrivée du serveur : écrite sur disque, puis décodée. */
    public static void received(MapBakedPackets.Tile p) {
        // Packets for another dimension, or with no world, are ignored. So are tiles absent from
        // ALL, whether pruned or never requested.
        if (ctx == null || !p.dim().equals(dimPath)) return;
        Tile t = peek(p.lod(), p.u(), p.v());
        if (t == null) return;
        // Any reply frees the request slot and restarts the 45 s wait.
        if (t.asking) { t.asking = false; asking = Math.max(0, asking - 1); }
        t.lastCheck = System.currentTimeMillis();

        // An empty payload carries no image. Stamp -1 drops the texture and deletes the saved
        // file; any other stamp keeps the texture and clears none.
        if (p.png().length == 0) {
            // -1 : la tuile n'existe plus côté serveur.
            if (p.stamp() == -1 && t.tex >= 0) {
                TextureUtil.releaseTextureId(t.tex);
                t.tex = -1;
                textures = Math.max(0, textures - 1);
                Path f = file(t);
                IO.execute(() -> { try { Files.deleteIfExists(f); } catch (IOException ignored) {} });
            }
            t.none = p.stamp() == -1 && t.tex < 0;
            return;
        }
        t.none = false;
        Object c = ctx;
        Path f = file(t);
        IO.execute(() -> {
            NativeImage img = null;
            try {
                Files.createDirectories(f.getParent());
                // Written to a temporary file and moved into place, so a disk read sees either the
                // old file or the whole new one. The modified time is set to the server stamp,
                // which readDisk later reads back as the stamp.
                Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
                Files.write(tmp, p.png());
                Files.setLastModifiedTime(tmp, FileTime.fromMillis(p.stamp()));
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException ignored) {
                // Saving is best effort; the image is still decoded below.
            }
            try {
                // Decoded from the received bytes, not by reading the file back.
                img = NativeImage.read(NativeImage.Format.RGBA, new ByteArrayInputStream(p.png()));
            } catch (IOException ignored) {
            }
            READY.add(new Done(c, t, img, p.stamp(), false));
        });
    }

    /** Quelques images par trame vers le GPU. */
    private static void upload() {
        // At most MAX_UPLOAD images per frame, to spread GPU upload cost.
        int n = 0;
        Done d;
        while (n < MAX_UPLOAD && (d = READY.poll()) != null) {
            Tile t = d.tile();
            // Results from a previous world are closed and skipped without touching the tile.
            if (d.ctx() != ctx) { if (d.img() != null) d.img().close(); continue; }
            // The disk slot is released even when nothing was loaded.
            if (d.fromDisk()) {
                t.diskBusy = false;
                t.diskDone = true;
                diskBusy = Math.max(0, diskBusy - 1);
            }
            if (d.img() == null) continue;
            // A wrong-sized image is discarded; the tile keeps any texture it already had.
            if (d.img().getWidth() != SIZE || d.img().getHeight() != SIZE) { d.img().close(); continue; }

            // A texture id is allocated once per tile and reused by later updates.
            if (t.tex < 0) {
                t.tex = TextureUtil.generateTextureId();
                TextureUtil.prepareImage(t.tex, 0, SIZE, SIZE);
                textures++;
            }
            RenderSystem.bindTexture(t.tex);
            d.img().upload(0, 0, 0, 0, 0, SIZE, SIZE, true, true, false, true);
            RenderSystem.texParameter(3553, 10240, 9728);
            // The stamp changes only after a successful upload, so a failed decode keeps the old
            // one.
            t.stamp = d.stamp();
            t.none = false;
            t.lastUsed = now;
            n++;
            // Called after each new texture, so the count settles back to at most MAX_TEX.
            evict();
        }
    }

    /**
     * Scans all of ALL for the textured tile with the oldest lastUsed and frees one texture per
     * call.
     */
    private static void evict() {
        if (textures <= MAX_TEX) return;
        Tile old = null;
        for (Tile t : ALL.values()) {
            if (t.tex >= 0 && (old == null || t.lastUsed < old.lastUsed)) old = t;
        }
        if (old == null) return;
        TextureUtil.releaseTextureId(old.tex);
        old.tex = -1;
        old.diskDone = false;   // sera relue depuis le disque au besoin
        textures--;
    }

    /** Résumé d'état pour le débogage. */
    public static String debug() {
        return "images=" + ALL.size() + " textures=" + textures + " questions=" + asking
                + " disque=" + diskBusy + " dim=" + dimPath + " dossier=" + root;
    }

}

/*
 * Turns block state ids into render looks: a silhouette kind, a 16x16 linear-rgb colour grid for
 * top and side faces, an optional box, and for cross models a per-texel opacity mask. The
 * constructor reads a JSON catalog and a texture sheet. resolve then maps each id through look,
 * which picks the best-matching variant of the block's entry and builds textures from square tiles
 * of the sheet. Built textures and masks are cached per key, so repeated states share arrays, and
 * callers must not modify them. Blocks missing from the catalog get a grey cube, and entries with
 * no kind or no textures get the shared air look.
 */
package com.dornetor.mod.server.map.bake;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

/** Blockstate id -> silhouette ({@link Look#kind}) and linear-rgb albedo per 16x16 texel, read from a
 *  block catalog (json) and its texture sheet (png). Air returns {@code kind=AIR}. */
public final class MapLooks {
    public static final int AIR = 0;
    public static final int FULL = 1;
    public static final int BOX = 2;
    public static final int LEAVES = 3;
    public static final int CROSS = 4;
    public static final int WATER = 5;
    public static final int LAVA = 6;

    /** One state's silhouette + albedo, or {@code kind=AIR}. */
    public static final class Look {
        public int kind;                     // 0 air, 1 full cube, 2 elements box, 3 leaves, 4 cross, 5 water, 6 lava
        public float[] top, side;            // linear rgb per 16x16 texel, alpha folded ([16*16*3])
        /** six floats from the catalog's "b" entry; null when absent */
        public float[] box;
        public boolean[] opaque;             // [256]; only set for cross models
        public boolean skip;                 // cross model that must not be drawn
    }

    // Cross models (by block name or "_" suffix) flagged as skipped.
    private static final String[] NOT_DRAWN = {"hanging_roots", "cobweb"};

    /**
     * Catalog entries keyed by the full namespaced block name, each with a default "d" and
     * optional "v" variant list.
     */
    private final JsonObject blocks;
    /**
     * Number of 16-pixel tiles per sheet row, used to turn a texture index into pixel coordinates.
     */
    private final int cols;
    private final BufferedImage sheet;
    /** One 16x16 texture ([768]) per (texture index, tint, fill). */
    private final java.util.Map<Long, float[]> textures = new java.util.HashMap<>();
    /** Per-texel alpha of a cross sprite, per texture index — see {@link #alpha}. */
    private final java.util.Map<Integer, boolean[]> alphas = new java.util.HashMap<>();
    /** Fallback for states missing from the catalog and for negative texture indices. */
    private static final float[] GREY = grey();

    /**
     * The catalog must have a "blocks" object and an integer "cols"; the png becomes the tile
     * sheet.
     */
    public MapLooks(java.io.InputStream catalog, java.io.InputStream png) throws java.io.IOException {
        JsonObject root = com.google.gson.JsonParser.parseReader(
                new java.io.InputStreamReader(catalog, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        this.blocks = root.getAsJsonObject("blocks");
        this.cols = root.get("cols").getAsInt();
        this.sheet = ImageIO.read(png);
    }

    /**
     * Every channel is 0.21, already linear, so unknown blocks come out as a dark grey.
     */
    private static float[] grey() {
        float[] a = new float[16 * 16 * 3];
        java.util.Arrays.fill(a, 0.21f);
        return a;
    }

    /** Resolve every state id once, up front. */
    public Look[] resolve(java.util.List<String> stateIds) {
        // The output array matches the input order, so index i of the result is the look of
        // stateIds.get(i).
        java.util.List<Look> out = new java.util.ArrayList<>();
        for (String id : stateIds) {
            out.add(look(id));
        }
        return out.toArray(new Look[0]);
    }

    private Look look(String stateId) {
        // A state id is a name plus an optional "[k=v,...]" suffix, whose last character is taken
        // to be the closing bracket.
        int br = stateId.indexOf('[');
        String name = br < 0 ? stateId : stateId.substring(0, br);
        if (!name.contains(":")) {
            name = "minecraft:" + name;
        }
        java.util.Map<String, String> props = new java.util.HashMap<>();
        // A pair without '=' is dropped. For "stone[a=1,b]" only a=1 is kept.
        if (br > 0) {
            for (String kv : stateId.substring(br + 1, stateId.length() - 1).split(",")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    props.put(kv.substring(0, i), kv.substring(i + 1));
                }
            }
        }
        // Names are compared after the default namespace is added, so "stone" and
        // "minecraft:stone" find the same entry.
        JsonObject e = blocks.has(name) ? blocks.getAsJsonObject(name) : null;
        Look l = new Look();
        if (e == null) {
            l.kind = 1;
            l.top = GREY;
            l.side = GREY;
            return l; // unknown to the catalog -> grey cube
        }
        // The default description is used unless some variant's conditions all hold.
        JsonObject d = e.getAsJsonObject("d");
        // most specific matching variant wins
        if (e.has("v")) {
            // Start below zero so a variant with an empty condition (zero pairs) still beats the
            // default. Because the test is strictly greater, the first variant with a given count
            // wins a tie.
            int best = -1;
            for (JsonElement v : e.getAsJsonArray("v")) {
                JsonArray pair = v.getAsJsonArray();
                String cond = pair.get(0).getAsString();
                String[] kv = cond.isEmpty() ? new String[0] : cond.split(",");
                boolean ok = true;
                for (String c : kv) {
                    int i = c.indexOf('=');
                    if (!c.substring(i + 1).equals(props.get(c.substring(0, i)))) {
                        ok = false;
                        break;
                    }
                }
                if (ok && kv.length > best) {
                    best = kv.length;
                    d = pair.get(1).getAsJsonObject();
                }
            }
        }
        // A missing "k" counts as air. Air and texture-less entries share one Look object.
        int kind = d.has("k") ? d.get("k").getAsInt() : 0;
        if (kind == 0 || !d.has("t")) {
            return air;
        }
        l.kind = kind;
        JsonArray t = d.getAsJsonArray("t");
        // A tint is a packed 0xRRGGBB int, and -1 means untinted. It reaches only the faces named
        // by "cf": "top", "side" or "all".
        int tint = d.has("c") ? d.get("c").getAsInt() : -1;
        String where = d.has("cf") ? d.get("cf").getAsString() : "";
        // the tint only applies to the faces named by "cf"
        l.top = texture(t.get(0).getAsInt(), where.equals("top") || where.equals("all") ? tint : -1, kind == 3);
        l.side = texture(t.get(1).getAsInt(), where.equals("side") || where.equals("all") ? tint : -1, kind == 3);
        if (d.has("b")) {
            JsonArray b = d.getAsJsonArray("b");
            l.box = new float[6];
            for (int i = 0; i < 6; i++) {
                l.box[i] = b.get(i).getAsFloat();
            }
        }
        // a cross model's shape is its sprite's alpha
        if (kind == 4) {
            // The mask comes from texture index t[0], the same tile used for the top colour.
            l.opaque = alpha(t.get(0).getAsInt());
            // The block-name suffix test makes a namespaced name such as "mod:big_cobweb" match
            // "cobweb" as well.
            String bare = name.substring(name.indexOf(':') + 1);
            for (String n : NOT_DRAWN) {
                if (bare.equals(n) || bare.endsWith("_" + n)) {
                    l.skip = true;
                }
            }
        }
        return l;
    }

    /** Per-texel alpha of a cross sprite (negative texture index = all transparent). */
    private boolean[] alpha(int tex) {
        // Masks are cached per texture index, so every look using that sprite shares the same
        // array.
        return alphas.computeIfAbsent(tex, k -> {
            boolean[] a = new boolean[256];
            if (k < 0) {
                return a;
            }
            // Tile coordinates example: with cols=32 and k=37, the tile starts at pixel
            // x=(37%32)*16=80 and y=(37/32)*16=16.
            int sx = (k % cols) * 16, sy = (k / cols) * 16;
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    // A texel counts as opaque when the top byte of the ARGB pixel is above 127,
                    // the same cut texture() uses.
                    a[y * 16 + x] = (sheet.getRGB(sx + x, sy + y) >>> 24) > 127;
                }
            }
            return a;
        });
    }

    /** 16x16 linear-rgb texture of one sheet tile, multiplied by the tint (negative = none). */
    private float[] texture(int tex, int tint, boolean fill) {
        if (tex < 0) {
            return GREY;
        }
        // The key puts the texture index in the high 32 bits and the tint in the low 32, with bit
        // 62 marking leaf fill, so the same tile gets separate cache entries per tint and fill
        // mode.
        long key = ((long) tex << 32) | (tint & 0xFFFFFFFFL) ^ (fill ? 0x4000000000000000L : 0L);
        return textures.computeIfAbsent(key, k -> {
            float[] a = new float[16 * 16 * 3];
            int sx = (tex % cols) * 16, sy = (tex / cols) * 16;
            // Tint channels become factors in 0..1. For example, a red byte of 0x80 gives 128/255,
            // about 0.5. An untinted face uses factor 1.
            float tr = tint < 0 ? 1 : ((tint >> 16) & 0xFF) / 255f;
            float tg = tint < 0 ? 1 : ((tint >> 8) & 0xFF) / 255f;
            float tb = tint < 0 ? 1 : (tint & 0xFF) / 255f;
            // average colour of the opaque texels only
            float ar = 0, ag = 0, ab = 0;
            int n = 0;
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    int p = sheet.getRGB(sx + x, sy + y);
                    // The first pass averages only opaque texels in sRGB bytes. If none are
                    // opaque, n stays 0 and the average stays black.
                    if ((p >>> 24) >= 128) {
                        ar += (p >> 16) & 0xFF;
                        ag += (p >> 8) & 0xFF;
                        ab += p & 0xFF;
                        n++;
                    }
                }
            }
            if (n > 0) {
                ar /= n;
                ag /= n;
                ab /= n;
            }
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    int p = sheet.getRGB(sx + x, sy + y);
                    float r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
                    // transparent texels are filled with the opaque average, darkened when filling leaves
                    if ((p >>> 24) < 128) {
                        // Leaves fill their holes with the average colour scaled by 0.72, giving a
                        // darker solid canopy. Other kinds use the plain average.
                        float d = fill ? 0.72f : 1f;
                        r = ar * d;
                        g = ag * d;
                        b = ab * d;
                    }
                    int i = (y * 16 + x) * 3;
                    // The order is: normalise to 0..1, apply the tint, then linearise.
                    a[i] = lin(r / 255 * tr);
                    a[i + 1] = lin(g / 255 * tg);
                    a[i + 2] = lin(b / 255 * tb);
                }
            }
            return a;
        });
    }

    /**
     * Gamma 2.2 approximation of sRGB to linear. For example, 0.5 becomes about 0.218.
     */
    private static float lin(float v) {
        return (float) Math.pow(v, 2.2);
    }

    /**
     * Shared air result with kind 0 and all arrays null. It is returned as-is, so callers must not
     * modify it.
     */
    private final Look air = new Look();
}

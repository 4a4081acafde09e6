/*
 * Builds extra atlas sprites while resources load: a 16×16 grass-tuft sprite drawn in code, and,
 * for every texture whose path ends in leaves.png, a square copy whose pixels outside a central
 * disc are cleared, leaving a ragged rim. The singleton is registered as a sprite source type on
 * the mod event bus. run() then queues one lazy loader per sprite, and each loader calls tufts()
 * or make(). Both drawings use the same deterministic noise(), so every launch gives identical
 * images.
 */
package com.dornetor.mod.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.serialization.MapCodec;

import java.io.InputStream;
import java.util.Map;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceMetadata;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterSpriteSourceTypesEvent;

/**
 * Feuillages ronds : une SpriteSource qui crée, sous « foxdeathmod:feuillage/ »,
 * une version de chaque texture de feuilles où les pixels hors du disque
 * central sont coupés, avec un bord crénelé. Elle fournit aussi le sprite
 * des touffes d'herbe.
 */
@EventBusSubscriber(modid = "foxdeathmod", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class FeuillesRondes implements SpriteSource {

    public static final FeuillesRondes INSTANCE = new FeuillesRondes();
    /**
     * A unit codec encodes nothing and always decodes to INSTANCE, so this source takes no
     * configuration.
     */
    public static final MapCodec<FeuillesRondes> CODEC = MapCodec.unit(INSTANCE);

    /**
     * Set only by onRegister, so type() returns null until that event has fired.
     */
    private static SpriteSourceType type;

    /** Sprite des touffes d'herbe. */
    public static final net.minecraft.resources.ResourceLocation TUFTS_SPRITE = ResourceLocation.fromNamespaceAndPath("foxdeathmod","feuillage/touffes");
    public static final int[][] TUFTS = {{0, 6, 1, 2, 3, 3, 2, 1}, {6, 5, 1, 2, 4, 2, 1}, {11, 5, 1, 3, 2, 3, 1}};

    /** Profil des touffes (hauteur par colonne pour chaque bande), graine fixe. */
    public static final int[] BAND_BOTTOM = {15, 10, 5};
    /**
     * Blade height per column for each band, indexed [band][x], in 0..4, where 0 leaves the column
     * empty.
     */
    public static final int[][] WIDE = new int[3][16];

    static {
        var r = new java.util.Random(1311L);
        for (int k = 0; k < 3; k++) for (int x = 0; x < 16; x++) {
            // Only columns with the band's parity get a blade, and about 22% of those are dropped.
            // Because the test short-circuits, random numbers are drawn only for matching columns,
            // so changing this test shifts every later value.
            if (x % 2 != k % 2 || r.nextFloat() < 0.22f) continue; // les lames laissent des trous
            // The bell is about 0.098 at x = 0 and near 0.995 at x = 7 and 8, so blades are
            // tallest in the middle.
            double bell = Math.sin(Math.PI * (x + 0.5) / 16.0);
            // Example: at the centre with no jitter, 1 + 2.6 ≈ 3.6 rounds to 4. At the edge, 1.25
            // rounds to 1. The jitter adds up to ±0.6 before the clamp to 1..4.
            WIDE[k][x] = Math.max(1, Math.min(4, (int) Math.round(1 + 2.6 * bell + (r.nextFloat() - 0.5) * 1.2)));
        }
    }

    private FeuillesRondes() {}

    @SubscribeEvent
    public static void onRegister(RegisterSpriteSourceTypesEvent event) {
        type = event.register(ResourceLocation.fromNamespaceAndPath("foxdeathmod", "feuilles_rondes"), CODEC);
    }

    /** Hauteur maxi des touffes d'une bande. */
    public static int wideMax(int k) {
        // Returns 0 when every column of the band was skipped.
        int m = 0;
        for (int v : WIDE[k]) m = Math.max(m, v);
        return m;
    }

    /** espace:chemin → foxdeathmod:feuillage/espace/chemin */
    public static ResourceLocation roundOf(ResourceLocation sprite) {
        // Example: minecraft:block/oak_leaves becomes
        // foxdeathmod:feuillage/minecraft/block/oak_leaves, so the same path in two namespaces
        // gives two names.
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                "feuillage/" + sprite.getNamespace() + "/" + sprite.getPath());
    }

    @Override
    public void run(net.minecraft.server.packs.resources.ResourceManager rm, SpriteSource.Output out) {
        // Le sprite des touffes, puis une version ronde de chaque texture de feuilles.
        out.add(TUFTS_SPRITE, loader -> tufts());

        Map<ResourceLocation, Resource> found =
                rm.listResources("textures", p -> p.getPath().endsWith("leaves.png"));
        for (Map.Entry<ResourceLocation, Resource> e : found.entrySet()) {
            ResourceLocation id = TEXTURE_ID_CONVERTER.fileToId(e.getKey());
            ResourceLocation round = roundOf(id);
            Resource res = e.getValue();
            // Only the Resource is captured, so the file is read when the loader runs, not here.
            out.add(round, loader -> make(round, res));
        }
    }

    private static SpriteContents make(ResourceLocation name, Resource res) {
        try (InputStream in = res.open()) {
            NativeImage src = NativeImage.read(NativeImage.Format.RGBA, in);
            int w = src.getWidth();
            // The output is w×w. Rows below a shorter source come out transparent, and rows past w
            // in a taller source are dropped.
            NativeImage img = new NativeImage(NativeImage.Format.RGBA, w, w, true);
            // For w = 16 the centre is 7.5 and the radius 8, so the disc is centred between the
            // four middle pixels.
            double center = (w - 1) / 2.0, radius = w / 2.0;
            for (int y = 0; y < w; y++) for (int x = 0; x < w; x++) {
                int px = y < src.getHeight() ? src.getPixelRGBA(x, y) : 0;
                double d = Math.hypot(x - center, y - center) / radius; // 0 centre, 1 au bord
                // Pixels with d < 0.74 always stay. Up to d = 1.02 a pixel stays only while its
                // noise beats a threshold rising from 0 to 1. Example: at d = 0.88 the threshold
                // is 0.5.
                double n = noise(x, y);
                // Disque à 74 % + bord crénelé sur 28 % de la largeur.
                boolean keep = d < 0.74 || (d < 1.02 && n > (d - 0.74) / 0.28);
                img.setPixelRGBA(x, y, keep ? px : 0);
            }
            src.close(); // le NativeImage source ne doit pas fuir
            return new SpriteContents(name, new FrameSize(w, w), img, ResourceMetadata.EMPTY);
        } catch (Exception ex) {
            // Jamais de crash à cause d'un sprite : pas de sprite.
            return null;
        }
    }

    /**
     * Sprite des touffes (16×16) : trois bandes de lames d'herbe grises,
     * hauteur par colonne d'après WIDE, pied en BAND_BOTTOM.
     */
    private static SpriteContents tufts() {
        NativeImage img = new NativeImage(NativeImage.Format.RGBA, 16, 16, true);
        // Fond transparent.
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) img.setPixelRGBA(x, y, 0);
        // Bases are rows 15, 10 and 5 and heights are at most 4, so the bands cover rows 12–15,
        // 7–10 and 2–5 and never overlap.
        for (int band = 0; band < 3; band++) {
            for (int x = 0; x < 16; x++) {
                int h = WIDE[band][x];
                for (int k = 0; k < h; k++) {
                    int y = BAND_BOTTOM[band] - k;
                    // A one-pixel blade gets 214, because the top test comes first.
                    int v = k == h - 1 ? 214 : (k == 0 ? 158 : 186); // pointe claire, pied sombre
                    // Noise shifts the grey by at most ±9, so v stays within 149..223 and fits a
                    // byte.
                    v += (int) Math.round((noise(x, y) - 0.5) * 18);
                    img.setPixelRGBA(x, y, 0xFF000000 | (v << 16) | (v << 8) | v);
                }
            }
        }
        return new SpriteContents(TUFTS_SPRITE, new FrameSize(16, 16), img, ResourceMetadata.EMPTY);
    }

    /** Bruit de hachage déterministe dans [0, 1]. */
    private static double noise(int x, int y) {
        // Int multiplication wraps on overflow. The value depends only on x and y, never on call
        // order.
        int h = x * 374761393 + y * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        // Keeps the low 16 bits, so the result is k/65535 with both 0 and 1 reachable.
        return ((h ^ (h >>> 16)) & 0xFFFF) / 65535.0;
    }

    @Override
    public SpriteSourceType type() {
        return type;
    }
}

/*
 * Runs zone music on the client from server-sent JSON. receive fills the zone polygons and draft
 * fills the admin's draft outline. Once a second the tick handler picks the smallest-area zone
 * that holds the player's X/Z in the current dimension, then plays random tracks from it with
 * fades and silent gaps. The tick handler alone moves the shared state (current, playing, silence,
 * last), and the sound hook mutes other music whenever current is set. The render hook draws zones
 * and the draft while an admin wand is held, and logout resets everything.
 */
package com.dornetor.mod.client.music;

import com.dornetor.mod.admin.AdminWand;
import com.dornetor.mod.client.ElvaniaSettings;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.valueproviders.ConstantFloat;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

/**
 * Client de la musique de zone : la plus petite zone qui contient le joueur l'emporte,
 * puis on joue une piste aléatoire de la zone avec de longues pauses. Dessine aussi les
 * zones et le brouillon pour les baguettes d'administration.
 */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class MusicZoneClient {

    /**
     * Each entry of pts is an {x, z} pair, taken in order as polygon vertices. area is computed
     * once in receive so the tick can compare zones cheaply, and protection is true only when the
     * JSON "kind" is "protection".
     */
    public record Zone(String id, String dim, List<double[]> pts, List<String> tracks, double area, boolean protection) {}

    private static final List<Zone> ZONES = new ArrayList<>();
    /**
     * Draft vertices in the same {x, z} form; drawn as a closed polygon only while editing is
     * non-null.
     */
    private static final List<double[]> DRAFT = new ArrayList<>();
    private static final Random RND = new Random();

    /**
     * Zone chosen at the last one-second check, or null when the player is in none; the sound hook
     * and render colouring both read it.
     */
    private static Zone current;
    private static Track playing;
    /**
     * Id of the last started track, removed from the next draw so a zone with two or more tracks
     * never repeats one back to back.
     */
    private static String last;
    /**
     * Ticks left before the next track may start; counts down only while nothing is playing.
     */
    private static int silence;
    private static int tick;
    private static String editing;

    /** Les zones reçues du serveur, triées par identifiant. */
    public static List<Zone> zones() {
        // Sorts a copy, so ZONES keeps its server order, which the tick uses to break area ties.
        List<Zone> l = new ArrayList<>(ZONES);
        l.sort(java.util.Comparator.comparing(Zone::id));
        return l;
    }

    public static int draftSize() { return DRAFT.size(); }

    /**
     * Index into DRAFT of the point the wand holds, or -1; render checks it against DRAFT's size
     * before use.
     */
    private static int held = -1;
    private static Track preview;
    private static String previewId;

    public static String editing() { return editing; }

    /** Prévisualisation d'une piste du catalogue, à plein niveau dès le départ ; null l'arrête. */
    public static void preview(String id) {
        // Any earlier preview is stopped first, so at most one preview plays.
        var sm = Minecraft.getInstance().getSoundManager();
        if (preview != null) sm.stop(preview);
        preview = null;
        previewId = null;
        if (id == null) return;
        preview = new Track(id);
        // Level 1 skips the fade-in, because Track.tick clamps the rise at 1, so volume is the
        // ambientMusic setting from the first tick.
        preview.level = 1f;
        previewId = id;
        sm.play(preview);
    }

    public static String previewing() {
        // Clears the preview lazily once the sound manager no longer reports it active, so callers
        // see null after it ends on its own.
        if (preview != null && !Minecraft.getInstance().getSoundManager().isActive(preview)) {
            preview = null;
            previewId = null;
        }
        return previewId;
    }

    /**
     * Replaces every zone. Each zone needs "id", "dim", "pts" as [x, z] arrays and "tracks"; a
     * missing key makes Gson throw part-way, leaving only the zones read so far.
     */
    public static void receive(JsonObject o) {
        ZONES.clear();
        for (JsonElement e : o.getAsJsonArray("zones")) {
            JsonObject z = e.getAsJsonObject();
            List<double[]> pts = new ArrayList<>();
            for (JsonElement p : z.getAsJsonArray("pts"))
                pts.add(new double[]{p.getAsJsonArray().get(0).getAsDouble(), p.getAsJsonArray().get(1).getAsDouble()});
            List<String> tr = new ArrayList<>();
            for (JsonElement t : z.getAsJsonArray("tracks")) tr.add(t.getAsString());
            ZONES.add(new Zone(z.get("id").getAsString(), z.get("dim").getAsString(), pts, tr, area(pts),
                z.has("kind") && "protection".equals(z.get("kind").getAsString())));
        }
    }

    public static void draft(JsonObject o) {
        DRAFT.clear();
        for (JsonElement p : o.getAsJsonArray("pts"))
            DRAFT.add(new double[]{p.getAsJsonArray().get(0).getAsDouble(), p.getAsJsonArray().get(1).getAsDouble()});
        // Both keys are optional and default to null and -1.
        editing = o.has("editing") ? o.get("editing").getAsString() : null;
        held = o.has("held") ? o.get("held").getAsInt() : -1;
    }

    /**
     * Shoelace formula: the absolute value makes winding order irrelevant. Example square
     * (0,0),(4,0),(4,4),(0,4): the cross terms are 0, 16, 16, 0, so the sum is 32 and the area is
     * 16. An empty list gives 0.
     */
    private static double area(List<double[]> p) {
        double a = 0;
        for (int i = 0; i < p.size(); i++) {
            double[] u = p.get(i), v = p.get((i + 1) % p.size());
            a += u[0] * v[1] - v[0] * u[1];
        }
        return Math.abs(a) / 2;
    }

    /**
     * Even-odd ray cast towards +x. The straddle test guarantees b[1] != a[1], so the division is
     * safe. Example, the square above and point (2,2): only edge (4,4)-(4,0) crosses at x=4 > 2,
     * giving one toggle, so inside.
     */
    private static boolean inside(List<double[]> p, double x, double z) {
        boolean in = false;
        for (int i = 0, j = p.size() - 1; i < p.size(); j = i++) {
            double[] a = p.get(i), b = p.get(j);
            if ((a[1] > z) != (b[1] > z) && x < (b[0] - a[0]) * (z - a[1]) / (b[1] - a[1]) + a[0]) in = !in;
        }
        return in;
    }

    /** Piste de zone : lit le fichier importé s'il existe, sinon le son enregistré ; fondu entrant et sortant. */
    static final class Track extends AbstractTickableSoundInstance {
        /**
         * Fade factor 0..1, scaled by the user setting into the real volume.
         */
        float level;
        boolean fading;
        /**
         * Imported file from MusicLibraryClient, or null to fall back to the registered
         * "music.<id>" sound event.
         */
        private final java.nio.file.Path file;

        Track(String id) {
            super(SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("foxdeathmod", "music." + id)),
                SoundSource.MUSIC, SoundInstance.createUnseededRandom());
            this.looping = false;
            this.delay = 0;
            // Relative with no attenuation, so the track sounds at the listener wherever the
            // player stands.
            this.relative = true;
            this.attenuation = SoundInstance.Attenuation.NONE;
            // Starts at the same 0.001 floor that tick keeps, then rises through the fade.
            this.volume = 0.001f;
            this.file = MusicLibraryClient.file(id);
        }

        @Override
        public net.minecraft.client.sounds.WeighedSoundEvents resolve(net.minecraft.client.sounds.SoundManager sm) {
            // For an imported file, sets a streamed FILE sound with volume and pitch 1 directly on
            // this instance and returns an empty event set, so the file path never goes through
            // the sound registry.
            if (file == null) return super.resolve(sm);
            this.sound = new net.minecraft.client.resources.sounds.Sound(this.getLocation(),
                net.minecraft.util.valueproviders.ConstantFloat.of(1f), net.minecraft.util.valueproviders.ConstantFloat.of(1f),
                1, net.minecraft.client.resources.sounds.Sound.Type.FILE, true, false, 16);
            return new net.minecraft.client.sounds.WeighedSoundEvents(this.getLocation(), null);
        }

        @Override
        public java.util.concurrent.CompletableFuture<net.minecraft.client.sounds.AudioStream> getStream(
            net.minecraft.client.sounds.SoundBufferLibrary b,
            net.minecraft.client.resources.sounds.Sound s, boolean loop) {
            if (file == null) return super.getStream(b, s, loop);
            // Opens and Ogg-decodes the file off the render thread on the non-critical IO pool. An
            // IOException is wrapped so the future completes exceptionally.
            return java.util.concurrent.CompletableFuture.supplyAsync(() -> {
                try {
                    java.io.InputStream in = Files.newInputStream(file);
                    try {
                        return new net.minecraft.client.sounds.JOrbisAudioStream(in);
                    } catch (IOException | RuntimeException ex) {
                        try { in.close(); } catch (IOException closing) { ex.addSuppressed(closing); }
                        throw ex;
                    }
                } catch (IOException e) {
                    throw new java.util.concurrent.CompletionException(e);
                }
            }, net.minecraft.Util.nonCriticalIoPool());
        }

        @Override
        public void tick() {
            // Rises 1/60 per tick (full in 60 ticks, 3 s) and falls 0.02 per tick (50 ticks); the
            // clamp keeps the level in 0..1.
            level = Math.max(0f, Math.min(1f, level + (fading ? -0.02f : 0.016666668f)));
            this.volume = Math.max(0.001f, level * ElvaniaSettings.get().ambientMusic);
            // Stops only after a fade-out has reached zero; an unfaded track ends when its stream
            // does.
            if (fading && level <= 0f) stop();
        }

        void fadeOut() { fading = true; }

        boolean done() { return isStopped(); }
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // Without a player or level the music stops at once, with no fade; the zones stay loaded.
        if (mc.player == null || mc.level == null) { stopAll(); return; }

        // zone la plus petite contenant le joueur (changement testé toutes les secondes)
        if (++tick % 20 == 0) {
            String dim = mc.level.dimension().location().toString();
            Zone best = null;
            for (Zone z : ZONES)
                if (z.dim().equals(dim) && !z.tracks().isEmpty() && inside(z.pts(), mc.player.getX(), mc.player.getZ())
                    && (best == null || z.area() < best.area())) best = z;
            // This is a reference comparison, so after receive rebuilds the Zone objects even the
            // same zone counts as a change and restarts the music.
            if (best != current) {
                // changement de zone : fondu de la piste en cours et arrêt de la musique vanilla
                if (playing != null) playing.fadeOut();
                playing = null;
                current = best;
                // About one second of silence before the new zone's first track.
                silence = 20;
                // Vanilla music is stopped only on entering a zone; onSound then blocks new music.
                if (current != null) mc.getMusicManager().stopPlaying();
            }
        }
        if (current == null) return;

        // musique du Kraken ou de départ en cours : fondu de notre piste et nouvelle pause
        if (KrakenMusic.active() || DepartMusic.active()) {
            if (playing != null) {
                if (playing.done()) playing = null;
                else if (!playing.fading) playing.fadeOut();
            }
            // Reset on every tick while other music plays, so ours resumes about 5 s after it
            // ends.
            silence = 100;
            return;
        }

        // piste suivante après une longue pause
        boolean active = playing != null && !playing.done() && mc.getSoundManager().isActive(playing);
        // A track that ended by itself gets a pause of 80 to 239 ticks (4 to 12 s); a fading track
        // that ends keeps the pause already set.
        if (!active && playing != null) {
            if (!playing.fading) silence = 80 + RND.nextInt(160);
            playing = null;
        }
        if (playing == null && --silence <= 0) {
            List<String> l = new ArrayList<>(current.tracks());
            // retirer les pistes importées dont le fichier manque
            l.removeIf(t -> MusicLibraryClient.isAdded(t) && MusicLibraryClient.file(t) == null);
            // With nothing playable, the zone is tried again after 100 ticks.
            if (l.isEmpty()) { silence = 100; return; }
            // Removes by value, and does nothing if last belongs to another zone.
            if (l.size() > 1 && last != null) l.remove(last);
            last = l.get(RND.nextInt(l.size()));
            playing = new Track(last);
            // la piste démarre à un volume plancher puis monte par son fondu
            mc.getSoundManager().play(playing);
        }
    }

    // dans une zone, toute autre musique est coupée (la nôtre s'entend toujours)
    @SubscribeEvent
    public static void onSound(PlaySoundEvent e) {
        // Any MUSIC-source sound other than a Track, vanilla included, is cancelled while a zone
        // is current; previews are Tracks and so still play.
        if (current != null && e.getSound() != null && e.getSound().getSource() == net.minecraft.sounds.SoundSource.MUSIC
            && !(e.getSound() instanceof Track)) {
            e.setSound(null);
        }
    }

    private static void stopAll() {
        if (playing != null) Minecraft.getInstance().getSoundManager().stop(playing);
        playing = null;
        current = null;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        stopAll();
        // editing and held are not reset here; with DRAFT empty, the held marker fails its bounds
        // check and is not drawn.
        ZONES.clear();
        DRAFT.clear();
    }

    // dessin des zones serveur et du brouillon : colonnes, sol et plafond
    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent e) {
        // Drawn once per frame, after translucent blocks.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // les deux baguettes partagent le renderer : le musicien ne voit que les zones
        // musicales, l'administrateur de protection que les siennes
        boolean prot = com.dornetor.mod.admin.AdminWand.is(mc.player.getMainHandItem(), "protection");
        if (!prot && !com.dornetor.mod.admin.AdminWand.is(mc.player.getMainHandItem(), "musique")) return;

        Vec3 cam = e.getCamera().getPosition();
        PoseStack pose = e.getPoseStack();
        pose.pushPose();
        // Shifts from camera space to world space, so vertices can use raw block coordinates.
        pose.translate(-cam.x, -cam.y, -cam.z);
        MultiBufferSource.BufferSource buf = mc.renderBuffers().bufferSource();
        VertexConsumer vc = buf.getBuffer(RenderType.lines());
        // Heights follow the player's feet, not the terrain under each vertex.
        double y = mc.player.getY();
        String dim = mc.level.dimension().location().toString();

        for (Zone z : ZONES) {
            // The zone being edited is left out because the draft already shows it, and only zones
            // matching the wand's kind are drawn.
            if (!z.dim().equals(dim) || z.id().equals(editing) || z.protection() != prot) continue;
            if (prot) outline(vc, pose, z.pts(), y, true, 1f, 0.3f, 0.25f);
            else outline(vc, pose, z.pts(), y, true, current == z ? 0.4f : 0.2f, current == z ? 1f : 0.7f, 1f);
        }
        // The draft is closed only when editing an existing zone; a new draft stays an open
        // polyline.
        outline(vc, pose, DRAFT, y, editing != null, 1f, 0.8f, 0.3f);
        // repère du point tenu par la baguette : fil vertical et barre
        if (held >= 0 && held < DRAFT.size()) {
            double[] q = DRAFT.get(held);
            line(vc, pose, q[0], y - 1, q[1], q[0], y + 7, q[1], 0.3f, 1f, 0.35f);
            line(vc, pose, q[0] - 0.5, y + 6, q[1], q[0] + 0.5, y + 6, q[1], 0.3f, 1f, 0.35f);
        }
        // Flushes the lines before popPose, while the translation still applies.
        buf.endBatch(RenderType.lines());
        pose.popPose();
    }

    /**
     * Each vertex gets a column from y-1 to y+4, and each edge is drawn twice: a floor at y+0.1
     * and a ceiling at y+3. Example: with three points, closed draws edges 0-1, 1-2 and 2-0, and
     * open draws only 0-1 and 1-2. With two points no closing edge is drawn, so the same segment
     * is not drawn twice.
     */
    private static void outline(VertexConsumer vc, PoseStack pose, List<double[]> pts, double y, boolean closed,
                                float r, float g, float b) {
        int n = pts.size();
        for (int i = 0; i < n; i++) {
            double[] a = pts.get(i);
            line(vc, pose, a[0], y - 1, a[1], a[0], y + 4, a[1], r, g, b);     // colonne du sommet
            if (i + 1 < n || (closed && n > 2)) {
                double[] c = pts.get((i + 1) % n);
                line(vc, pose, a[0], y + 0.1, a[1], c[0], y + 0.1, c[1], r, g, b); // sol
                line(vc, pose, a[0], y + 3.0, a[1], c[0], y + 3.0, c[1], r, g, b); // plafond
            }
        }
    }

    private static void line(VertexConsumer vc, PoseStack pose, double x0, double y0, double z0,
                             double x1, double y1, double z1, float r, float g, float b) {
        // The segment direction serves as the vertex normal for both ends. Segments shorter than
        // 1e-4 are skipped so the normalising division never uses a zero length.
        float nx = (float) (x1 - x0), ny = (float) (y1 - y0), nz = (float) (z1 - z0);
        float l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (l < 1e-4) return;
        nx /= l; ny /= l; nz /= l;
        PoseStack.Pose p = pose.last();
        vc.addVertex(p, (float) x0, (float) y0, (float) z0).setColor(r, g, b, 1f).setNormal(p, nx, ny, nz);
        vc.addVertex(p, (float) x1, (float) y1, (float) z1).setColor(r, g, b, 1f).setNormal(p, nx, ny, nz);
    }

    private MusicZoneClient() {}
}

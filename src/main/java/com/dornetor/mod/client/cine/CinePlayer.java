/*
 * Plays a scripted cutscene on the client from the JSON object given to play. play turns each
 * shot's points into a densely sampled spline with cumulative lengths. It then makes an invisible
 * armor stand the camera entity and opens CineScreen. Each rendered frame, onFrame reads the
 * elapsed time, finds the current shot, eases along that shot's length and moves the camera. The
 * pre-tick handler starts music, sounds, NPC gestures and the Gouffre, and walks the player
 * double; the post-tick handler advances the ravens and reports to the server. All of this shares
 * static state that stop clears. Time freezes at the end of the first choice shot until choose
 * resumes it on the chosen branch.
 */
package com.dornetor.mod.client.cine;

import com.dornetor.mod.client.story.StoryClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.joml.Vector3f;

/** Joue une cinématique : caméra sur spline centripète avec profil d'avancement en S,
 *  double du joueur, corbeaux, sons, musique et choix de branche. */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class CinePlayer {

    /** Un point de passage de la caméra. */
    private record Pt(Vec3 p, float yaw, float pitch) {}

    /** Forme mathématique d'un tir : points, rotations, distances cumulées (pour l'avancement en S). */
    private static final class Shot {
        /**
         * Camera eye positions sampled by sample. yaw, pitch and len are parallel arrays of the
         * same length. len starts at 0 and never decreases, which lets at binary-search it.
         */
        Vec3[] pos;
        float[] yaw;
        float[] pitch;
        double[] len;
        /**
         * Duration in seconds: at least 0.5 when the JSON gives one, 4 when it is absent.
         */
        float dur;
        /**
         * May contain {player}. render replaces it with the player's name, and speechTrack
         * replaces it with a fixed word.
         */
        String text = "";
        String speaker; // locuteur propre au tir (sinon le locuteur global)
        String sound;   // son joué à l'ouverture du tir
        float soundPitch = 1f;
        boolean cut;    // coupe franche : pas de fondu à l'entrée de ce tir
        boolean black;  // n'affiche que le texte, sur fond noir (réplique solennelle)
        /**
         * filter keeps a shot only if its branch is 0 or equals chosen, so before a choice only
         * the common shots are in play.
         */
        int branch;     // 0 = commun · 1 = chemin A · 2 = chemin B
        String[] choice; // s'il y en a, le film se fige à la fin du tir jusqu'au choix du joueur
        Actor actor;    // acteur joué par le double pendant ce tir
        Vec3 portal;    // si posé : le Gouffre s'ouvre à cet endroit
        /**
         * play clamps this to [0, 0.99], so the shot fraction always reaches it before the shot
         * ends.
         */
        float portalAt; // fraction (0-1) du tir à laquelle l'anomalie se déclare
        Map<String, String> anim;   // gestes des PNJ lancés à l'ouverture du tir (nom → geste)
        List<Bird> birds;           // corbeaux que le metteur en scène fait voler
        List<Cue> sounds;           // sons ponctuels calés dans le tir : [at, id, pitch?, volume?]
        /**
         * Built on first use by speechTrack and reused from then on.
         */
        float[] speech;             // piste de bouche générée depuis le texte (en cache)
        float[] mouthEnv;           // enveloppe de bouche fournie (champ "mouth"), rejouée telle quelle
        float mouthRate = 30f;      // échantillons par seconde pour mouthEnv
        String music;   // musique lancée à l'ouverture de ce tir
        /**
         * Default used when a shot names music but gives no musicVolume.
         */
        float musicVol = 0.35f;
    }

    /** Un son calé dans le temps d'un tir (at = fraction 0-1 du tir). */
    private record Cue(float at, String id, float pitch, float volume) {}

    /** Un corbeau que le metteur en scène fait voler le long d'un trajet. */
    private static final class Bird {
        /**
         * Always at least two points, because bird returns null otherwise. len holds the
         * cumulative distances along path.
         */
        Vec3[] path;
        double[] len;
        float from = 0f;
        /**
         * bird forces to above from, so the division by (to - from) in updateBirds never hits
         * zero.
         */
        float to = 1f;
        float scale = 1.6f;
    }

    /** Un acteur joué par le double : trajet en blocs, fenêtre de marche, regards, faisceau. */
    private static final class Actor {
        /**
         * Holds at least one point, because actor rejects an empty path. len holds cumulative
         * block distances, with len[0] = 0.
         */
        Vec3[] path;
        double[] len;
        float from = 0f, to = 1f; // fraction du tir
        float face = Float.NaN;  // orientation fixe du corps (NaN = suit le trajet)
        /**
         * With the default -1, the crouch test fails, because it requires c0 >= 0.
         */
        float c0 = -1f, c1 = -1f; // s'accroupit entre ces fractions
        /**
         * Spread over the whole shot fraction, not over the from/to walking window.
         */
        float[][] look;           // regards {yaw, pitch} répartis sur le tir, lissés en douceur
        boolean beam;   // il tombe du ciel dans un faisceau
        boolean hide;   // caché pendant ce tir
    }

    /**
     * Every parsed shot from both branches, kept so filter can rebuild shots after a choice. stop
     * sets it back to null.
     */
    private static List<Shot> all;
    private static List<Shot> shots; // tirs du chemin retenu (communs + branche choisie)
    private static int chosen; // 0 = pas encore choisi · sinon la branche choisie

    /**
     * Length in seconds of each black fade. Half of it falls before a shot boundary and half
     * after.
     */
    private static float fade = 0.6f;
    /**
     * Sum of the durations in shots. filter recomputes it, so it changes when a branch is chosen.
     */
    private static float total;
    /**
     * Default speaker for shots without their own. When it is empty, no name line is drawn.
     */
    private static String speaker = "";
    /**
     * When true, Escape sends nothing.
     */
    private static boolean noskip;
    /**
     * When true, the screen reveals the text a few characters at a time.
     */
    private static boolean typewriter;

    /**
     * Wall-clock start of the film. choose moves it back so that time resumes from the frozen
     * instant.
     */
    private static long startMs;
    private static float pauseSec = -1f; // >= 0 : film figé en attendant le choix du joueur
    /**
     * Non-null exactly while a film runs; active and every handler test it first.
     */
    private static ArmorStand cam;
    private static boolean prevHideGui;

    // ----- Le metteur en scène : le double, le corbeau, les sons, le Gouffre -----
    private static CineDouble dbl;       // double du joueur qui joue l'acteur
    /**
     * Also read by onRenderPlayer, which stops the double from being drawn while this is true.
     */
    private static boolean dblHidden = true;
    private static float dblBody = Float.NaN; // dernière orientation du corps (reprise quand il est immobile)
    private static int lastShot = -1;   // dernier tir dont on a lancé sons / gestes / musique
    /**
     * Sized by play to the largest bird count of any shot. Slot k always holds the k-th bird of
     * the current shot.
     */
    private static double[][] birdPrev; // [i][x,y,z,yaw,pitch] au tick précédent, pour l'interpolation
    private static double[][] birdCur;
    /**
     * Incremented on each updateBirds call; it sets the phase of the wing flaps.
     */
    private static int birdAge;        // ticks de scène — anime les battements
    private static boolean[] birdShown;
    private static float[] birdScale;
    /**
     * Parallel to the current shot's sounds list, and reallocated each time a shot opens.
     */
    private static boolean[] cuePlayed; // quels sons du tir courant sont partis
    private static boolean portalBurst; // le Gouffre du tir courant s'est déclaré
    private static int aliveTicks;
    /**
     * Horizontal distance walked since the last step sound. play resets it, and so does every
     * teleport.
     */
    private static double stepAcc;     // distance parcourue depuis le dernier bruit de pas
    private static net.minecraft.world.phys.Vec3 dblLast; // position du tick précédent (téléport ⇒ pas de pas)
    /**
     * Set when a landing sound plays; only play clears it.
     */
    private static boolean landed;     // son d'atterrissage déjà donné pour cet acteur

    /** Musique de la cinématique, avec fondu d'entrée et de sortie. */
    private static final class CineMusic extends net.minecraft.client.resources.sounds.AbstractTickableSoundInstance {
        /**
         * Volume the instance glides toward, and how much it changes per tick.
         */
        float target, step;
        float raw; // volume demandé par le film, avant le réglage du joueur
        /**
         * Ticks since creation. Callers wait on it (40 or 60 ticks) before trusting isActive,
         * since the engine may not have started the sound yet.
         */
        int age;
        CineMusic(net.minecraft.sounds.SoundEvent ev, float vol, int fadeTicks) {
            super(ev, net.minecraft.sounds.SoundSource.MASTER,
                    net.minecraft.client.resources.sounds.SoundInstance.createUnseededRandom());
            // Example: vol 0.6 with fadeTicks 10 starts at 0.002, rises by 0.06 per tick and
            // reaches 0.6 after about 10 ticks.
            this.volume = fadeTicks <= 1 ? vol : 0.002f; // s'installe en glissant, sauf fondu nul
            this.target = vol;
            this.step = vol / Math.max(1, fadeTicks);
            this.looping = false; // le morceau joue jusqu'au bout ou jusqu'à ce qu'on l'éteigne
            this.delay = 0;
            // Relative, with no attenuation and a position at the origin, so the track plays at a
            // flat level wherever the camera goes.
            this.relative = true;
            this.attenuation = net.minecraft.client.resources.sounds.SoundInstance.Attenuation.NONE;
            this.x = this.y = this.z = 0;
        }
        void fadeOut(int ticks) {
            this.target = 0f;
            // The step is the current volume divided by the tick count, but at least 0.002, so the
            // fade always ends. Example: 0.3 over 60 ticks gives 0.005 per tick.
            this.step = Math.max(0.002f, this.volume / Math.max(1, ticks));
        }
        @Override public void tick() {
            age++;
            if (this.volume < this.target) this.volume = Math.min(this.target, this.volume + this.step);
            else if (this.volume > this.target) this.volume = Math.max(this.target, this.volume - this.step);
            // Only a fade toward 0 stops the sound. The 0.003 threshold sits above the 0.002
            // starting volume, and the target > 0 on a fade-in keeps it from stopping.
            if (this.target <= 0f && this.volume <= 0.003f) this.stop();
        }
        /**
         * Lets the engine start the sound even at its near-silent starting volume.
         */
        @Override public boolean canStartSilent() { return true; }
    }
    private static CineMusic music;
    /**
     * Earlier tracks that are still fading out. stopMusic cuts them at once, and the pre-tick
     * handler drops them once they have stopped.
     */
    private static final java.util.List<CineMusic> fading = new java.util.ArrayList<>();

    private static void playMusic(Minecraft mc, String id, float vol, int fadeTicks) {
        // If the id cannot be resolved, the current music keeps playing untouched.
        net.minecraft.sounds.SoundEvent ev = soundEvent(id);
        if (ev == null) return;
        if (music != null) {
            music.fadeOut(60);
            fading.add(music); // l'ancien morceau s'éteint, le nouveau arrive : on ne coupe jamais dur
        }
        // The played volume is scaled by the player's Reglages.musique setting. raw keeps the
        // unscaled value so a chained musicThen track can reuse it.
        music = new CineMusic(ev, vol * com.dornetor.mod.client.reglages.Reglages.musique, fadeTicks);
        music.raw = vol;
        mc.getMusicManager().stopPlaying(); // jamais par-dessus la musique vanilla
        mc.getSoundManager().play(music);
    }

    private static void stopMusic(Minecraft mc) {
        // The current track and the fading tracks are cut hard below, whereas the kept track gets
        // a 40-tick fade.
        if (kept != null) { kept.fadeOut(40); kept = null; } // la musique gardée s'efface en douceur
        if (music != null) mc.getSoundManager().stop(music);
        for (CineMusic m : fading) mc.getSoundManager().stop(m);
        fading.clear();
        music = null;
    }

    private CinePlayer() {}

    public static boolean active() { return cam != null; }
    /** Vrai si cette entité est le double du metteur en scène. */
    public static boolean isDouble(net.minecraft.world.entity.Entity e) { return e != null && e == dbl; }

    /** Ouverture de la bouche d'un locuteur nommé pendant le tir courant ; 0 partout ailleurs. */
    public static float mouth(String who) {
        if (cam == null || shots == null) return 0f;
        // Clamping to total keeps the last shot selected once the film has run out.
        float sec = Math.min(elapsed(), total);
        int idx = shotIndex(sec);
        Shot s = shots.get(idx);
        if (s.black || s.text.isBlank()) return 0f;
        String sp = s.speaker != null ? s.speaker : speaker;
        if (!who.equalsIgnoreCase(sp)) return 0f;
        if (s.mouthEnv != null) {
            // Enveloppe fournie, interpolée entre deux échantillons.
            float j = (sec - shotStart(idx)) * s.mouthRate;
            // Before the first sample pair or past the last one, the mouth is closed.
            if (j < 0 || j >= s.mouthEnv.length - 1) return 0f;
            int k = (int) j;
            return s.mouthEnv[k] + (s.mouthEnv[k + 1] - s.mouthEnv[k]) * (j - k);
        }
        // Speech starts 0.15 s into the shot.
        float into = sec - shotStart(idx) - 0.15f;
        if (into <= 0) return 0f;
        float[] tr = speechTrack(s);
        // Débit calé pour que la piste tienne dans la durée du tir (au moins 14 échantillons/s) ;
        // une fois la piste finie, la bouche se tait.
        float rate = Math.max(14f, tr.length / Math.max(0.5f, s.dur - 0.5f));
        float i = into * rate;
        if (i >= tr.length - 1) return 0f;
        int k = (int) i;
        float v = tr[k] + (tr[k + 1] - tr[k]) * (i - k);
        // Frémissement rapide et discret : la bouche n'est pas une barre.
        return v * (0.85f + 0.15f * (float) Math.sin(into * 23));
    }

    /** Piste de bouche tirée du texte : voyelles ouvertes, consonnes entrouvertes, pauses à la ponctuation.
     *  Mise en cache dans le tir. */
    private static float[] speechTrack(Shot s) {
        if (s.speech != null) return s.speech;
        String t = s.text.replace("{player}", "voyageur").toLowerCase(java.util.Locale.ROOT);
        // Worst case is 5 slots per character plus the trailing closed sample. Slots skipped for
        // punctuation keep Java's default 0, which means a closed mouth.
        float[] out = new float[t.length() * 5 + 2];
        int n = 0;
        for (int c = 0; c < t.length(); c++) {
            char ch = t.charAt(c);
            if ("aeiouyàâäéèêëîïôöùûüœæ".indexOf(ch) >= 0) out[n++] = 1.0f;       // voyelle : ouverture max
            else if (Character.isLetter(ch)) out[n++] = 0.30f;                     // consonne : on entrouvre
            else if (",;:".indexOf(ch) >= 0) n += 3;                               // virgule : petite respiration
            else if (".!?…".indexOf(ch) >= 0) n += 5;                              // fin de phrase : on ferme
            else out[n++] = 0.05f;                                                  // espace : quasi fermé
        }
        // Example: "oui." gives 1, 1, 1, then five zeros for the full stop, so n = 8 and the copy
        // has 9 samples.
        s.speech = java.util.Arrays.copyOf(out, n + 1); // +1 : queue toujours à 0 (la bouche se ferme à la fin)
        return s.speech;
    }

    /** Position œil du double pendant le tir courant, ou null s'il est caché. */
    public static net.minecraft.world.phys.Vec3 doubleEye() {
        return dbl != null && !dblHidden ? dbl.getEyePosition() : null;
    }

    /**
     * Returns d only when the key is absent.
     */
    private static float f(JsonObject o, String k, float d) { return o.has(k) ? o.get(k).getAsFloat() : d; }
    private static net.minecraft.world.phys.Vec3 vec(JsonArray a) {
        // Reads the first three elements as x, y, z; any further elements are ignored.
        return new net.minecraft.world.phys.Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
    }
    private static Actor actor(JsonObject a) {
        Actor r = new Actor();
        JsonArray p = a.getAsJsonArray("path");
        // Returning null means the shot gets no actor, and it does not count toward anyActor in
        // play.
        if (p == null || p.isEmpty()) return null;
        r.path = new net.minecraft.world.phys.Vec3[p.size()];
        r.len = new double[p.size()];
        for (int i = 0; i < p.size(); i++) {
            r.path[i] = vec(p.get(i).getAsJsonArray());
            if (i > 0) r.len[i] = r.len[i - 1] + r.path[i].distanceTo(r.path[i - 1]);
        }
        r.from = f(a, "from", 0f);
        // to is forced at least 0.001 above from, so (fr - from) / (to - from) in the tick never
        // divides by zero.
        r.to = Math.max(r.from + 0.001f, f(a, "to", 1f));
        r.face = f(a, "face", Float.NaN);
        // Two shot fractions, start and end, between which the double crouches.
        if (a.has("crouch")) { JsonArray c = a.getAsJsonArray("crouch"); r.c0 = c.get(0).getAsFloat(); r.c1 = c.get(1).getAsFloat(); }
        if (a.has("look")) {
            JsonArray l = a.getAsJsonArray("look");
            r.look = new float[l.size()][];
            // Each entry is read as {yaw, pitch}.
            for (int i = 0; i < l.size(); i++) { JsonArray k = l.get(i).getAsJsonArray(); r.look[i] = new float[]{k.get(0).getAsFloat(), k.get(1).getAsFloat()}; }
        }
        r.beam = a.has("beam") && a.get("beam").getAsBoolean();
        r.hide = a.has("hide") && a.get("hide").getAsBoolean();
        return r;
    }

    private static Bird bird(JsonObject o) {
        JsonArray p = o.getAsJsonArray("path");
        // A bird with fewer than two points is skipped; the shot keeps its other birds.
        if (p == null || p.size() < 2) return null;
        Bird b = new Bird();
        b.path = new net.minecraft.world.phys.Vec3[p.size()];
        b.len = new double[p.size()];
        for (int i = 0; i < p.size(); i++) {
            b.path[i] = vec(p.get(i).getAsJsonArray());
            if (i > 0) b.len[i] = b.len[i - 1] + b.path[i].distanceTo(b.path[i - 1]);
        }
        b.from = f(o, "from", 0f);
        b.to = Math.max(b.from + 0.001f, f(o, "to", 1f));
        b.scale = f(o, "scale", 1.6f);
        return b;
    }

    public static void play(JsonObject o) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        final boolean wasActive = cam != null;
        // Removes any double and bird arrays left from an earlier film before the new one is
        // parsed.
        stopDouble(); // aucun résidu d'un film précédent

        List<Shot> list = new ArrayList<>();
        boolean anyActor = false;
        int maxBirds = 0;
        for (JsonElement el : o.getAsJsonArray("shots")) {
            JsonObject s = el.getAsJsonObject();
            List<Pt> pts = new ArrayList<>();
            // Yaw of the previous point in this shot. It is NaN for the first point, which is
            // taken as given.
            float prevYaw = Float.NaN;
            for (JsonElement pe : s.getAsJsonArray("points")) {
                JsonArray a = pe.getAsJsonArray();
                float yaw = a.get(3).getAsFloat();
                // Le yaw prend toujours le chemin le plus court depuis le point précédent.
                if (!Float.isNaN(prevYaw)) yaw = prevYaw + Mth.wrapDegrees(yaw - prevYaw);
                prevYaw = yaw;
                pts.add(new Pt(new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()),
                        yaw, a.get(4).getAsFloat()));
            }
            // A shot without points is dropped entirely, together with its text, choice and actor.
            if (pts.isEmpty()) continue;
            Shot sh = sample(pts, s.has("duration") ? Math.max(0.5f, s.get("duration").getAsFloat()) : 4f);
            sh.text = s.has("text") ? s.get("text").getAsString() : "";
            sh.cut = s.has("cut") && s.get("cut").getAsBoolean();
            sh.black = s.has("black") && s.get("black").getAsBoolean();
            sh.speaker = s.has("speaker") ? s.get("speaker").getAsString() : null;
            sh.branch = s.has("branch") ? s.get("branch").getAsInt() : 0;
            if (s.has("choice")) {
                JsonArray c = s.getAsJsonArray("choice");
                sh.choice = new String[c.size()];
                for (int i = 0; i < c.size(); i++) sh.choice[i] = c.get(i).getAsString();
            }
            if (s.has("actor")) { sh.actor = actor(s.getAsJsonObject("actor")); anyActor |= sh.actor != null; }
            if (s.has("sound")) { sh.sound = s.get("sound").getAsString(); sh.soundPitch = f(s, "soundPitch", 1f); }
            if (s.has("portal")) sh.portal = vec(s.getAsJsonArray("portal"));
            // Clamped below 1 so the Gouffre opens before the shot hands over to the next one.
            sh.portalAt = net.minecraft.util.Mth.clamp(f(s, "portalAt", 0f), 0f, 0.99f);
            if (s.has("anim")) { sh.anim = new java.util.LinkedHashMap<>();
                for (java.util.Map.Entry<String, JsonElement> en : s.getAsJsonObject("anim").entrySet())
                    sh.anim.put(en.getKey(), en.getValue().getAsString()); }
            // maxBirds decides the size of the shared bird arrays allocated below.
            if (s.has("birds")) { sh.birds = new ArrayList<>(); for (JsonElement be : s.getAsJsonArray("birds")) { Bird b = bird(be.getAsJsonObject()); if (b != null) sh.birds.add(b); } maxBirds = Math.max(maxBirds, sh.birds.size()); }
            if (s.has("music")) { sh.music = s.get("music").getAsString(); sh.musicVol = f(s, "musicVolume", 0.35f); }
            if (s.has("mouth")) { JsonObject mo = s.getAsJsonObject("mouth"); JsonArray v = mo.getAsJsonArray("v");
                sh.mouthEnv = new float[v.size()]; for (int k = 0; k < v.size(); k++) sh.mouthEnv[k] = v.get(k).getAsFloat(); sh.mouthRate = f(mo, "rate", 30f); }
            // Each cue is read as [at, id, pitch?, volume?], with pitch defaulting to 1 and volume
            // to 0.7.
            if (s.has("sounds")) { sh.sounds = new ArrayList<>(); for (JsonElement se : s.getAsJsonArray("sounds")) { JsonArray a = se.getAsJsonArray(); sh.sounds.add(new Cue(a.get(0).getAsFloat(), a.get(1).getAsString(), a.size() > 2 ? a.get(2).getAsFloat() : 1f, a.size() > 3 ? a.get(3).getAsFloat() : 0.7f)); } }
            list.add(sh);
        }
        // With no usable shot, no camera, screen or music is set up.
        if (list.isEmpty()) return;
        // filter has to run before shots.get(0) below. With chosen at 0 it keeps only the branch-0
        // shots.
        all = list; chosen = 0; pauseSec = -1; lastShot = -1; filter();
        fade = o.has("fade") ? o.get("fade").getAsFloat() : 0.6f;
        speaker = o.has("speaker") ? o.get("speaker").getAsString() : "";
        noskip = o.has("noskip") && o.get("noskip").getAsBoolean();
        typewriter = o.has("typewriter") && o.get("typewriter").getAsBoolean();
        // Resets footstep tracking and the landing flag for the new film.
        stepAcc = 0; dblLast = null; landed = false;
        stopMusic(mc); // deux films ne superposent jamais leur musique
        musicThen = o.has("musicThen") ? o.get("musicThen").getAsString() : null;
        musicKeep = o.has("musicKeep") && o.get("musicKeep").getAsBoolean();
        // Film-wide music gets a short 10-tick fade-in and a default volume of 0.6.
        if (o.has("music")) playMusic(mc, o.get("music").getAsString(), f(o, "musicVolume", 0.6f), 10); // court fondu d'entrée

        final float eye = mc.player.getEyeHeight();
        cam = new ArmorStand(EntityType.ARMOR_STAND, mc.level) {
            // The camera stand reports the player's eye height, so place puts its eye exactly on
            // the spline. Its height is kept at least 1 and above the eye.
            @Override public EntityDimensions getDefaultDimensions(Pose pose) {
                return EntityDimensions.fixed(0.5f, Math.max(eye + 0.1f, 1f)).withEyeHeight(eye);
            }
        };
        cam.refreshDimensions();
        // The stand is never added to the level; it only serves as the camera entity.
        cam.setInvisible(true);
        cam.setNoGravity(true);

        Shot s0 = shots.get(0);
        place(s0.pos[0], s0.yaw[0], s0.pitch[0]);
        // Le double n'apparaît que si un tir l'emploie, au premier point de son trajet.
        if (anyActor) {
            dbl = new CineDouble(mc.level, mc.player);
            net.minecraft.world.phys.Vec3 at = s0.pos[0];
            // The double starts at the first point of the first actor path among the current
            // shots. If none of those shots has an actor, it starts at the camera's start.
            for (Shot s : shots) if (s.actor != null) { at = s.actor.path[0]; break; }
            // The double faces yaw 180 and level pitch until the tick logic takes over.
            dbl.moveTo(at.x, at.y, at.z, 180f, 0f);
            dblHidden = true; dblBody = Float.NaN;
            mc.level.addEntity(dbl);
        }
        if (maxBirds > 0) {
            // Each bird slot stores x, y, z, yaw and pitch.
            birdPrev = new double[maxBirds][5]; birdCur = new double[maxBirds][5];
            birdShown = new boolean[maxBirds]; birdScale = new float[maxBirds];
        }
        com.dornetor.mod.client.npc.NpcClientState.resetGestures(); // gestes remis à zéro pour ce film
        // The clock starts only after setup, so time 0 is the first frame of the film.
        startMs = System.currentTimeMillis();
        if (!wasActive) prevHideGui = mc.options.hideGui;
        // The player's HUD setting is saved above and put back by stop.
        mc.options.hideGui = true;
        mc.setCameraEntity(cam);
        mc.setScreen(new CineScreen());
    }

    /** Ne garde que les tirs communs et ceux du chemin choisi. Appelé au lancement et au choix. */
    private static void filter() {
        List<Shot> l = new ArrayList<>();
        // Before any choice, chosen is 0 and only common shots match.
        for (Shot s : all) if (s.branch == 0 || s.branch == chosen) l.add(s);
        shots = l;
        total = 0;
        for (Shot s : shots) total += s.dur;
    }

    /** musicKeep : la musique survit à stop() ; musicThen : morceau enchaîné quand le premier se termine. */
    private static boolean musicKeep;
    private static String musicThen;
    /** Musique gardée après stop() (musicKeep). */
    private static CineMusic kept;

    /**
     * Also runs when no film is active: music and the double are still handled before the cam test
     * returns.
     */
    public static void stop() {
        Minecraft mc = Minecraft.getInstance();
        stopDouble();
        com.dornetor.mod.client.npc.NpcClientState.resetGestures(); // gestes remis à zéro
        // With musicKeep, the current track becomes kept. The pre-tick handler then keeps vanilla
        // music off until kept has stopped.
        if (musicKeep && music != null) {
            // La musique continue après le film : on la garde (kept), seuls les fondus en cours s'arrêtent.
            for (CineMusic m : fading) mc.getSoundManager().stop(m);
            fading.clear();
            kept = music;
            music = null;
            // Cleared so that no chained track starts after the film.
            musicThen = null;
        } else {
            stopMusic(mc);
        }
        if (cam == null) return;
        cam = null;
        // all being null also ends any call to bar, because render returns first when shots is
        // null.
        shots = null; all = null;
        if (mc.player != null) mc.setCameraEntity(mc.player);
        mc.options.hideGui = prevHideGui;
        // Only a CineScreen is closed, so a screen the player opened in the meantime stays.
        if (mc.screen instanceof CineScreen) mc.setScreen(null);
    }

    private static void stopDouble() {
        Minecraft mc = Minecraft.getInstance();
        // Removal is attempted only when the double belongs to the level that is loaded now.
        if (dbl != null && mc.level != null && dbl.level() == mc.level)
            mc.level.removeEntity(-424242, Entity.RemovalReason.DISCARDED);
        dbl = null;
        // Nulling the bird arrays makes updateBirds and onRenderPlayerPost skip their work.
        birdCur = null;
        birdPrev = null;
    }

    // ---- Tirage de la caméra ----
    // Place la caméra ; les anciennes positions et rotations sont posées aussi, pour qu'elle ne soit
    // pas interpolée entre l'ancienne et la nouvelle place dans une même frame.
    private static void place(Vec3 eye, float yaw, float pitch) {
        // The stand's position is its feet, so the eye height is subtracted to put its eye at the
        // requested point.
        final double y = eye.y - cam.getEyeHeight();
        cam.setPos(eye.x, y, eye.z);
        cam.xo = cam.xOld = eye.x;
        cam.yo = cam.yOld = y;
        cam.zo = cam.zOld = eye.z;
        cam.setYRot(yaw); cam.setXRot(pitch);
        cam.yRotO = yaw; cam.xRotO = pitch;
        cam.setYHeadRot(yaw); cam.yHeadRotO = yaw;
    }

    // ---- Mise en scène ----
    // La caméra avance en S : accélère, roule, ralentit, s'arrête.

    private static double cr(double v0, double v1, double v2, double v3, double t) {
        // Uniform Catmull-Rom for one scalar: t = 0 gives v1 and t = 1 gives v2. It is used for
        // yaw and pitch.
        double t2 = t * t, t3 = t2 * t;
        return 0.5 * ((2 * v1) + (-v0 + v2) * t + (2 * v0 - 5 * v1 + 4 * v2 - v3) * t2 + (-v0 + 3 * v1 - 3 * v2 + v3) * t3);
    }

    // Catmull-Rom centripète : la courbe reste près des points, sans boucle ni dépassement.
    private static net.minecraft.world.phys.Vec3 mix(net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b, double ta, double tb, double t) {
        // Blends linearly from a at knot ta to b at knot tb. When the two knots coincide it
        // returns a.
        double d = tb - ta;
        if (d < 1e-6) return a;
        return a.scale((tb - t) / d).add(b.scale((t - ta) / d));
    }

    private static net.minecraft.world.phys.Vec3 centripetal(net.minecraft.world.phys.Vec3 p0, net.minecraft.world.phys.Vec3 p1, net.minecraft.world.phys.Vec3 p2, net.minecraft.world.phys.Vec3 p3, double u) {
        // Knot gaps are the square roots of the point distances. The 1e-4 minimum keeps knots
        // distinct when two points coincide.
        double t0 = 0, t1 = t0 + Math.max(1e-4, Math.sqrt(p0.distanceTo(p1)));
        double t2 = t1 + Math.max(1e-4, Math.sqrt(p1.distanceTo(p2)));
        double t3 = t2 + Math.max(1e-4, Math.sqrt(p2.distanceTo(p3)));
        // Maps u from [0, 1] onto [t1, t2], so the result runs from p1 to p2.
        double t = t1 + (t2 - t1) * u;
        // Three levels of blending (a, then b, then the final mix) reduce the four points to one.
        net.minecraft.world.phys.Vec3 a1 = mix(p0, p1, t0, t1, t), a2 = mix(p1, p2, t1, t2, t), a3 = mix(p2, p3, t2, t3, t);
        net.minecraft.world.phys.Vec3 b1 = mix(a1, a2, t0, t2, t), b2 = mix(a2, a3, t1, t3, t);
        return mix(b1, b2, t1, t2, t);
    }

    /** Échantillonne des points serrés le long de la spline, longueurs cumulées comprises.
     *  La longueur cumulée compte aussi la rotation, pour que la visée avance à vitesse régulière. */
    private static Shot sample(List<Pt> pts, float dur) {
        int n = pts.size();
        List<net.minecraft.world.phys.Vec3> pos = new ArrayList<>();
        List<float[]> rot = new ArrayList<>();
        // A single point makes a one-sample path, which at treats as a fixed shot.
        if (n == 1) { pos.add(pts.get(0).p); rot.add(new float[]{pts.get(0).yaw, pts.get(0).pitch}); }
        // Chaque segment passe exactement par ses deux points ; les extrémités sont prolongées en miroir.
        for (int i = 0; i + 1 < n; i++) {
            Pt b = pts.get(i), c = pts.get(i + 1);
            Pt a = i > 0 ? pts.get(i - 1) : null, d = (i + 2 < n) ? pts.get(i + 2) : null;
            // Missing neighbours are mirrored. Example: b = (0,0,0) and c = (2,0,0) on the first
            // segment give p0 = (-2,0,0).
            net.minecraft.world.phys.Vec3 p0 = a != null ? a.p : b.p.scale(2).subtract(c.p);
            net.minecraft.world.phys.Vec3 p3 = d != null ? d.p : c.p.scale(2).subtract(b.p);
            // Yaw and pitch are mirrored the same way at both ends.
            float y0 = a != null ? a.yaw : 2 * b.yaw - c.yaw, y3 = d != null ? d.yaw : 2 * c.yaw - b.yaw;
            float q0 = a != null ? a.pitch : 2 * b.pitch - c.pitch, q3 = d != null ? d.pitch : 2 * c.pitch - b.pitch;
            // At least 12 samples per segment, or one every 0.25 block. Example: a 10-block
            // segment gets 40 samples.
            int steps = Math.max(12, (int) Math.ceil(b.p.distanceTo(c.p) / 0.25));
            for (int k = 0; k < steps; k++) {
                double u = (double) k / steps;
                pos.add(centripetal(p0, b.p, c.p, p3, u));
                rot.add(new float[]{(float) cr(y0, b.yaw, c.yaw, y3, u),
                                    (float) net.minecraft.util.Mth.clamp(cr(q0, b.pitch, c.pitch, q3, u), -90, 90)});
            }
        }
        // The loop stops short of u = 1, so the last point is added exactly.
        if (n > 1) { Pt l = pts.get(n - 1); pos.add(l.p); rot.add(new float[]{l.yaw, l.pitch}); }
        int m = pos.size();
        Shot s = new Shot();
        s.pos = pos.toArray(new net.minecraft.world.phys.Vec3[0]);
        s.yaw = new float[m]; s.pitch = new float[m]; s.len = new double[m];
        for (int i = 0; i < m; i++) {
            s.yaw[i] = rot.get(i)[0]; s.pitch[i] = rot.get(i)[1];
            // Rotation counts at 0.04 block per degree, so a 90° pan adds 3.6. A shot that only
            // rotates therefore still has a length and moves.
            if (i > 0) s.len[i] = s.len[i - 1] + s.pos[i].distanceTo(s.pos[i - 1])
                    + 0.04 * (Math.abs(s.yaw[i] - s.yaw[i - 1]) + Math.abs(s.pitch[i] - s.pitch[i - 1]));
        }
        s.dur = dur;
        return s;
    }

    /** Profil d'avancement en S : 0→1, accélère sur r (ease-in), croisière, décélère (ease-out).
     *  Vitesse de croisière = 1 / (1-r). */
    private static float profile(float t) {
        // r = 0.18 gives a cruise speed of about 1.22. The pieces meet continuously: t = 0.18
        // gives 0.110, t = 0.5 gives 0.5, t = 0.82 gives 0.890.
        t = net.minecraft.util.Mth.clamp(t, 0f, 1f);
        final float r = 0.18f;
        final float v = 1f / (1f - r);
        if (t < r) return v * t * t / (2f * r);
        if (t > 1f - r) return 1f - v * (1f - t) * (1f - t) / (2f * r);
        return v * (r / 2f + (t - r));
    }

    private static Pt at(Shot s, float u) {
        final int m = s.pos.length;
        // Un chemin à un seul point (ou de longueur nulle) est un plan fixe.
        if (m == 1 || s.len[m - 1] < 1e-6) return new Pt(s.pos[0], s.yaw[0], s.pitch[0]);
        // target is the wanted distance along the cumulative length.
        double target = net.minecraft.util.Mth.clamp(u, 0f, 1f) * s.len[m - 1];
        int lo = 0, hi = m - 1;
        // Binary search keeps len[lo] <= target, with hi = lo + 1 at the end. Example: len [0, 1,
        // 3] with u = 0.5 gives target 1.5, lo = 1, hi = 2, t = 0.25.
        while (hi - lo > 1) { int mid = (lo + hi) >>> 1; if (s.len[mid] <= target) lo = mid; else hi = mid; }
        double seg = s.len[hi] - s.len[lo];
        // Two samples at the same length give a zero segment; t = 0 avoids dividing by it.
        double t = seg < 1e-9 ? 0 : (target - s.len[lo]) / seg;
        net.minecraft.world.phys.Vec3 p = s.pos[lo].add(s.pos[hi].subtract(s.pos[lo]).scale(t));
        return new Pt(p, (float) net.minecraft.util.Mth.lerp(t, s.yaw[lo], s.yaw[hi]),
                                   (float) net.minecraft.util.Mth.lerp(t, s.pitch[lo], s.pitch[hi]));
    }

    /** Instant (en secondes) de fin du tir à choix, tant qu'aucun choix n'est fait (-1 sinon). */
    private static float choiceEnd() {
        // Returns the end time of the first choice shot in the current list. Example: durations 3
        // then 4 (with a choice) give 7. Once chosen is set, it returns -1, so no later pause
        // happens.
        if (chosen != 0 || shots == null) return -1f;
        float acc = 0;
        for (Shot s : shots) { acc += s.dur; if (s.choice != null) return acc; }
        return -1f;
    }
    private static float elapsed() {
        // While frozen, time stays fixed.
        if (pauseSec >= 0) return pauseSec;
        float s = (System.currentTimeMillis() - startMs) / 1000f;
        float ce = choiceEnd();
        // The freeze lands 2 ms before the boundary, so shotIndex still returns the choice shot.
        // Exactly at the boundary it would already return the next shot.
        if (ce >= 0 && s >= ce - 0.002f) { pauseSec = ce - 0.002f; return pauseSec; }
        return s;
    }
    private static boolean waitingChoice() { return pauseSec >= 0 && chosen == 0; }
    private static Shot waitingShot() {
        if (!waitingChoice()) return null;
        // Finds the same first choice shot that choiceEnd measured.
        for (Shot s : shots) if (s.choice != null) return s;
        return null;
    }

    /** Le joueur choisit une branche : on filtre les tirs, on reprend le film et on prévient le serveur. */
    private static void choose(int c) {
        Shot w = waitingShot();
        // Ignored unless the film is waiting, and unless c lies between 1 and the number of
        // options.
        if (w == null || c < 1 || c > w.choice.length) return;
        // filter runs after chosen is set, so shots and total now include the branch.
        chosen = c; filter();
        // Example: a pause at 6.998 s sets startMs to now - 6998, so elapsed continues from 6.998.
        startMs = System.currentTimeMillis() - (long) (pauseSec * 1000f);
        pauseSec = -1;
        JsonObject o = new JsonObject();
        o.addProperty("c", c);
        // Sends the chosen option number under the key "c".
        StoryClient.send("cine.choice", o);
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
    }

    private static int shotIndex(float sec) {
        float acc = 0;
        for (int i = 0; i < shots.size(); i++) {
            // Example: durations [2, 3] and sec 2.0 give index 1. Times at or past total stay on
            // the last shot.
            if (sec < acc + shots.get(i).dur) return i;
            acc += shots.get(i).dur;
        }
        return shots.size() - 1;
    }

    /** Début (en secondes) du tir d'indice idx, dans le chemin choisi. */
    private static float shotStart(int idx) {
        float acc = 0;
        // Sums the durations before idx, so a call costs time linear in the shot index.
        for (int i = 0; i < idx; i++) acc += shots.get(i).dur;
        return acc;
    }

    /** Voile noir : opaque au début, à la fin et au milieu des transitions sans coupe franche ; clair sinon. */
    private static float black(float sec) {
        // h is half the fade. Example: with fade 0.6, h = 0.3. The screen is fully black at 0 s
        // and clear at 0.3 s; near a boundary at 4 s, sec 3.85 gives d = 0.15 and a veil of 0.5.
        float h = fade / 2f;
        if (sec < h) return 1f - sec / h;
        // The final fade to black starts h seconds before the end.
        if (sec >= total - h) return Math.min(1f, (sec - (total - h)) / h);
        float acc = 0;
        for (int i = 0; i < shots.size() - 1; i++) {
            acc += shots.get(i).dur;
            if (shots.get(i + 1).cut) continue; // coupe franche : pas de fondu
            float d = Math.abs(sec - acc);
            if (d < h) return 1f - d / h;
        }
        return 0f;
    }

    @SubscribeEvent
    public static void onFrame(RenderFrameEvent.Pre e) {
        // Runs on every rendered frame, not every tick, so the camera moves smoothly.
        if (cam == null) return;
        Minecraft mc = Minecraft.getInstance();
        // If the world or player is gone, the film is stopped.
        if (mc.level == null || mc.player == null) { stop(); return; }
        // Sets the camera entity back to cam whenever something else has changed it.
        if (mc.getCameraEntity() != cam) mc.setCameraEntity(cam);
        float sec = Math.min(elapsed(), total);
        int i = shotIndex(sec);
        Shot s = shots.get(i);
        // The shot fraction goes through the S profile first, and then at converts it to a place
        // by length.
        Pt p = at(s, profile((sec - shotStart(i)) / s.dur));
        place(p.p, p.yaw, p.pitch);
    }

    // ---- Acteur : position d'un trajet le long de sa longueur ----
    private static net.minecraft.world.phys.Vec3 along(Actor a, double u) {
        return along(a.path, a.len, u);
    }
    private static net.minecraft.world.phys.Vec3 along(net.minecraft.world.phys.Vec3[] path, double[] len, double u) {
        int m = path.length;
        // Same length-based lookup as at, for positions only.
        if (m == 1 || len[m - 1] < 1e-6) return path[0];
        double target = net.minecraft.util.Mth.clamp(u, 0, 1) * len[m - 1];
        int lo = 0, hi = m - 1;
        while (hi - lo > 1) { int mid = (lo + hi) >>> 1; if (len[mid] <= target) lo = mid; else hi = mid; }
        double seg = len[hi] - len[lo];
        double t = seg < 1e-9 ? 0 : (target - len[lo]) / seg;
        return path[lo].add(path[hi].subtract(path[lo]).scale(t));
    }
    /** Direction de marche aux alentours de u (yaw Minecraft), NaN si immobile. */
    private static float heading(Actor a, double u) {
        // Samples ±0.02 of the path around u; along clamps both samples to the ends.
        net.minecraft.world.phys.Vec3 p = along(a, u - 0.02), q = along(a, u + 0.02);
        double dx = q.x - p.x, dz = q.z - p.z;
        // Less than 0.001 block of horizontal motion counts as standing still.
        if (dx * dx + dz * dz < 1e-6) return Float.NaN;
        // Minecraft yaw: 0 faces +Z. Example: moving toward +X gives atan2(-1, 0) = -90.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    // ---- Le tick : sons, musique, Gouffre, et placement du double ----
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Pre e) {
        // Musique gardée après le film : on tient la musique vanilla à l'écart tant qu'elle joue
        // (les 40 premiers ticks, le son peut ne pas encore être actif).
        if (kept != null) {
            var mk = net.minecraft.client.Minecraft.getInstance();
            if (kept.isStopped() || (kept.age > 40 && !mk.getSoundManager().isActive(kept))) kept = null;
            else mk.getMusicManager().stopPlaying();
        }
        // Everything below needs a running film.
        if (cam == null || shots == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        // now is capped at total, so the last shot stays current after the end.
        float now = Math.min(elapsed(), total);
        int idx = shotIndex(now);
        Shot cur = shots.get(idx);
        // La musique du film prend le devant ou se tait, jamais par-dessus la musique vanilla.
        if (music != null) mc.getMusicManager().stopPlaying();
        fading.removeIf(m -> m.isStopped());
        // Le morceau suivant (musicThen) prend le relais quand le premier est fini.
        if (music != null && musicThen != null && music.age > 60 && !mc.getSoundManager().isActive(music))
            playMusic(mc, musicThen, music.raw > 0 ? music.raw : 0.3f, 60);
        // lastShot is -1 after play, so shot 0 opens on the first tick.
        if (idx != lastShot) { // un tir vient de s'ouvrir : sa musique, son son, ses gestes
            lastShot = idx;
            if (cur.music != null) playMusic(mc, cur.music, cur.musicVol, 50);
            if (cur.sound != null) sound(mc, cur.sound, cur.soundPitch, 0.7f);
            if (cur.anim != null) for (java.util.Map.Entry<String, String> en : cur.anim.entrySet())
                com.dornetor.mod.client.npc.NpcClientState.gesture(en.getKey(), en.getValue());
            // A new flag array gives every cue of the new shot one chance to play.
            cuePlayed = cur.sounds == null ? null : new boolean[cur.sounds.size()];
            portalBurst = false;
        }
        float frCur = net.minecraft.util.Mth.clamp((now - shotStart(idx)) / cur.dur, 0f, 1f);
        // Sons ponctuels calés dans le tir
        if (cur.sounds != null && cuePlayed != null) {
            // Each cue plays once, on the first tick its fraction is reached. A cue at 0 plays on
            // the shot's opening tick.
            for (int k = 0; k < cur.sounds.size(); k++) { Cue c = cur.sounds.get(k); if (!cuePlayed[k] && frCur >= c.at()) { cuePlayed[k] = true; sound(mc, c.id(), c.pitch(), c.volume()); } }
        }
        // L'anomalie : le Gouffre s'ouvre, une seule fois par tir.
        if (cur.portal != null && frCur >= cur.portalAt && !portalBurst) {
            portalBurst = true;
            com.dornetor.mod.client.faille.GouffreFx.open(cur.portal);
            burst(mc, cur.portal);
        }
        // The steps above need no double, so they ran even without one.
        if (dbl == null) return;
        // If the world changed, the double is dropped without being removed.
        if (dbl.level() != mc.level) { dbl = null; return; }
        // 0.05 s is one tick at 20 ticks per second.
        float t = Math.min(now + 0.05f, total); // un cran en avance : le lissage rattrape le retard
        int i = shotIndex(t);
        // L'acteur est celui du tir courant ou, à défaut, du dernier tir qui en déclare un (figé à sa fin).
        Actor a = null; float fr = 1f;
        // fr stays 1 when the actor comes from an earlier shot, so u clamps to 1 and the double
        // holds the end of that path.
        for (int k = i; k >= 0; k--) {
            if (shots.get(k).actor == null) continue;
            a = shots.get(k).actor;
            if (k == i) fr = net.minecraft.util.Mth.clamp((t - shotStart(i)) / shots.get(i).dur, 0f, 1f);
            break;
        }
        final boolean wasHidden = dblHidden;
        // The double is hidden when there is no actor, when the actor has hide set, or on black
        // shots.
        dblHidden = a == null || a.hide || shots.get(i).black;
        if (dblHidden) return; // pas de pas ni de faisceau quand il est caché
        // Example: from 0.2, to 0.8 and fr 0.5 give u = 0.5.
        double u = net.minecraft.util.Mth.clamp((fr - a.from) / (a.to - a.from), 0f, 1f);
        net.minecraft.world.phys.Vec3 p = along(a, u);
        // Orientation du corps : fixe si réglée, sinon direction de marche, sinon la dernière connue.
        float body = !Float.isNaN(a.face) ? a.face : heading(a, u);
        // If there is no facing and no movement, the last body yaw is kept, or 180 before any is
        // known.
        if (Float.isNaN(body)) body = Float.isNaN(dblBody) ? 180f : dblBody;
        float headYaw = body, headPitch = 0f;
        if (a.look != null && a.look.length > 0) {
            // Example: three looks at fr 0.75 give k1 = 1.5, so the look blends from index 1 to
            // index 2 with w = 0.5. A single look stays constant.
            float k1 = fr * (a.look.length - 1);
            int k0 = net.minecraft.util.Mth.clamp((int) Math.floor(k1), 0, a.look.length - 1);
            int k11 = Math.min(a.look.length - 1, k0 + 1);
            float w = (float) (0.5 - 0.5 * Math.cos(Math.PI * (k1 - k0))); // ease : les regards glissent
            // Yaw blends along the shorter arc; pitch blends linearly.
            headYaw = a.look[k0][0] + net.minecraft.util.Mth.wrapDegrees(a.look[k11][0] - a.look[k0][0]) * w;
            headPitch = net.minecraft.util.Mth.lerp(w, a.look[k0][1], a.look[k11][1]);
        }
        // The crouch window includes both of its end fractions.
        boolean crouch = a.c0 >= 0 && fr >= a.c0 && fr <= a.c1;
        // While the beam is falling, no step sounds play.
        boolean falling = a.beam && fr < a.to;
        // Bruit de pas tous les ~1,35 bloc, pas pendant la chute du faisceau.
        // Un saut de plus de 3 blocs en un tick est une téléportation : ni pas ni atterrissage.
        final boolean jump = wasHidden || (dblLast != null && dblLast.distanceTo(p) > 3.0);
        if (jump || dblLast == null) { stepAcc = 0; }
        else if (!falling) {
            // Only horizontal distance counts, so vertical moves make no steps.
            stepAcc += Math.hypot(p.x - dblLast.x, p.z - dblLast.z);
            // The counter drops back to 0, so any distance past 1.35 is discarded.
            if (stepAcc >= 1.35) { stepAcc = 0; step(mc, p, false); }
        }
        // landed is reset only in play, so this sound plays at most once per film.
        if (a.beam && !landed && fr >= a.to) { landed = true; step(mc, p, true); } // un seul son d'atterrissage
        dblLast = p;
        dblBody = body;
        if (wasHidden || dbl.position().distanceTo(p) > 3.0) {
            // The double is placed at once and its old position and rotation are set equal, so
            // rendering does not slide it from the previous spot.
            dbl.moveTo(p.x, p.y, p.z, body, headPitch);      // téléport : on y va tout de suite
            dbl.setOldPosAndRot();                           // (pas d'interpolation depuis le saut)
            dbl.setYHeadRot(headYaw); dbl.yHeadRotO = headYaw; dbl.yBodyRotO = body; dbl.yBodyRot = body;
            dbl.lerpTo(p.x, p.y, p.z, body, headPitch, 1);
        } else {
            // With 1 step, the double reaches the target within one tick.
            dbl.lerpTo(p.x, p.y, p.z, body, headPitch, 1);   // trajet continu
            dbl.lerpHeadTo(headYaw, 1);
        }
        dbl.setShiftKeyDown(crouch);
        // Beam particles are spawned on every tick while the actor has beam set, not only during
        // the fall.
        if (a.beam) beam(mc, p, fr, a);
    }

    /** Événement sonore du registre, ou créé à la volée pour un identifiant inconnu. */
    private static net.minecraft.sounds.SoundEvent soundEvent(String id) {
        net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.tryParse(id);
        // An id that cannot be parsed yields null, so callers play nothing.
        if (rl == null) return null;
        net.minecraft.sounds.SoundEvent ev = net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT.get(rl);
        // An id missing from the registry still gets an event, so a sound defined only in
        // resources can play.
        return ev != null ? ev : net.minecraft.sounds.SoundEvent.createVariableRangeEvent(rl);
    }

    /** Son ponctuel piloté par le film ; les voix suivent le réglage du volume des voix. */
    private static void sound(Minecraft mc, String id, float pitch, float volume) {
        net.minecraft.sounds.SoundEvent ev = soundEvent(id);
        // Ids that Reglages treats as voices are scaled by the voice volume setting.
        if (com.dornetor.mod.client.reglages.Reglages.isVoice(id)) volume *= com.dornetor.mod.client.reglages.Reglages.voix;
        // A volume of 0.001 or less is skipped, so muted voices make no sound at all.
        if (ev != null && volume > 0.001f) {
            // forUI plays without position, at the same level wherever the camera is.
            mc.getSoundManager().play(SimpleSoundInstance.forUI(ev, pitch, volume));
        }
    }

    /** Bruit de pas (ou d'atterrissage) du bloc sous le double. */
    private static void step(Minecraft mc, net.minecraft.world.phys.Vec3 p, boolean land) {
        // Looks 0.2 block under the feet. If that is air, it looks one block lower; if that is air
        // too, there is no sound.
        BlockPos bp = BlockPos.containing(p.x, p.y - 0.2, p.z);
        BlockState bs = mc.level.getBlockState(bp);
        if (bs.isAir()) { bp = bp.below(); bs = mc.level.getBlockState(bp); }
        if (bs.isAir()) return;
        SoundType st = bs.getSoundType(mc.level, bp, dbl);
        // A landing uses the fall sound at volume 0.7 and 0.8 times the block's pitch; a step uses
        // volume 0.22.
        mc.getSoundManager().play(SimpleSoundInstance.forUI(land ? st.getFallSound() : st.getStepSound(),
                st.getPitch() * (land ? 0.8f : 1f), land ? 0.7f : 0.22f));
    }

    /** Avance les corbeaux d'un tick : position courante et précédente, pour l'interpolation au rendu. */
    private static void updateBirds(float now) {
        // Looks 0.05 s ahead, like the double's placement.
        float t = Math.min(now + 0.05f, total);
        int i = shotIndex(t);
        Shot s = shots.get(i);
        float fr = net.minecraft.util.Mth.clamp((t - shotStart(i)) / s.dur, 0f, 1f);
        birdAge++;
        for (int k = 0; k < birdCur.length; k++) {
            // Slots beyond the current shot's bird count are hidden.
            Bird bd = (s.birds != null && k < s.birds.size()) ? s.birds.get(k) : null;
            // A bird is hidden outside its from/to window and on black shots.
            if (bd == null || s.black || fr < bd.from || fr > bd.to) { birdShown[k] = false; continue; }
            double u = (fr - bd.from) / (bd.to - bd.from);
            net.minecraft.world.phys.Vec3 p = along(bd.path, bd.len, u);
            // Direction is sampled 0.02 either side of u, clamped to [0, 1].
            net.minecraft.world.phys.Vec3 q = along(bd.path, bd.len, Math.min(1.0, u + 0.02)), o = along(bd.path, bd.len, Math.max(0.0, u - 0.02));
            double dx = q.x - o.x, dy = q.y - o.y, dz = q.z - o.z;
            float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            // Minecraft pitch is negative when climbing, hence the sign.
            float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
            double[] c = birdCur[k], o2 = birdPrev[k];
            // On first appearance, or when the sum of axis distances exceeds 8 blocks, the
            // previous state is set equal to the current one, so the bird does not streak across.
            boolean jump = !birdShown[k] || Math.abs(c[0] - p.x) + Math.abs(c[1] - p.y) + Math.abs(c[2] - p.z) > 8.0; // 1re apparition / téléport
            System.arraycopy(c, 0, o2, 0, 5);
            c[0] = p.x; c[1] = p.y; c[2] = p.z; c[3] = yaw; c[4] = pitch;
            if (jump) System.arraycopy(c, 0, o2, 0, 5);
            birdShown[k] = true; birdScale[k] = bd.scale;
        }
    }

    /** Dessine les corbeaux dans le monde, dans le repère du rendu du double. */
    @SubscribeEvent
    public static void onRenderPlayerPost(net.neoforged.neoforge.client.event.RenderPlayerEvent.Post e) {
        // Birds are drawn only during the double's render pass, so they appear only while the
        // double is being rendered.
        if (birdCur == null || e.getEntity() != dbl) return;
        Minecraft mc = Minecraft.getInstance();
        float pt = e.getPartialTick();
        // The pose stack is at the double's interpolated position here, so each bird is translated
        // by its offset from that point.
        double ox = net.minecraft.util.Mth.lerp(pt, dbl.xo, dbl.getX()); // origine du repère = le double
        double oy = net.minecraft.util.Mth.lerp(pt, dbl.yo, dbl.getY());
        double oz = net.minecraft.util.Mth.lerp(pt, dbl.zo, dbl.getZ());
        com.mojang.blaze3d.vertex.PoseStack ps = e.getPoseStack();
        for (int k = 0; k < birdCur.length; k++) {
            if (!birdShown[k]) continue;
            double[] a = birdPrev[k], b = birdCur[k];
            double x = net.minecraft.util.Mth.lerp(pt, a[0], b[0]);
            double y = net.minecraft.util.Mth.lerp(pt, a[1], b[1]);
            double z = net.minecraft.util.Mth.lerp(pt, a[2], b[2]);
            ps.pushPose();
            ps.translate(x - ox, y - oy, z - oz);
            ps.mulPose(com.mojang.math.Axis.YP.rotationDegrees(180f - net.minecraft.util.Mth.rotLerp(pt, (float) a[3], (float) b[3])));
            float sc = birdScale[k];
            ps.scale(-sc, -sc, sc); // modèle retourné, comme un rendu d'entité
            ps.mulPose(com.mojang.math.Axis.XP.rotationDegrees((float) net.minecraft.util.Mth.lerp(pt, a[4], b[4]))); // piqué/cabré
            float age = birdAge + pt;
            // Light is read at the bird's own position, not the double's.
            int light = mc.level != null ? net.minecraft.client.renderer.LevelRenderer.getLightColor(mc.level, net.minecraft.core.BlockPos.containing(x, y + 0.3, z)) : e.getPackedLight();
            com.dornetor.mod.client.npc.RavenModel.render(ps, e.getMultiBufferSource(), light, 0f,
                    net.minecraft.util.Mth.sin(age * 0.9f + k * 1.7f) * 0.75f, 0f, 0f); // battement d'ailes
            ps.popPose();
        }
    }

    /** Signale au serveur que le film tourne, avance les corbeaux et maintient l'orientation du double. */
    @SubscribeEvent
    public static void onClientTickPost(ClientTickEvent.Post e) {
        // The counter only grows while a film runs; every 100 ticks a message goes out.
        if (cam != null && ++aliveTicks % 100 == 0) StoryClient.send("cine.alive"); // toutes les ~5 s
        if (cam != null && shots != null && birdCur != null && Minecraft.getInstance().level != null)
            updateBirds(Math.min(elapsed(), total));
        if (dbl == null || dblHidden) return;
        // Each tick, the body yaw is put back to the value the pre-tick handler chose.
        dbl.yBodyRot = dblBody; // le corps ne pivote pas de lui-même
    }

    /** Faisceau de lumière qui le descend du ciel, et nuage quand il se pose. */
    private static void beam(Minecraft mc, net.minecraft.world.phys.Vec3 p, float fr, Actor a) {
        var rnd = mc.level.random;
        var gold = new DustParticleOptions(new Vector3f(1f, 0.84f, 0.42f), 1.4f);
        // Up to fr = to + 0.12, 16 particle pairs per tick spread up to 28 blocks above. Up to to
        // + 0.3, 3 pairs within 4 blocks. After that, none.
        boolean on = fr <= a.to + 0.12f;
        int n = on ? 16 : fr <= a.to + 0.3f ? 3 : 0; // s'efface après
        for (int k = 0; k < n; k++) {
            double y = p.y + rnd.nextDouble() * (on ? 28 : 4);
            mc.level.addParticle(ParticleTypes.END_ROD, p.x + rnd.nextGaussian() * 0.3, y, p.z + rnd.nextGaussian() * 0.3, 0, -0.06, 0);
            mc.level.addParticle(gold, p.x + rnd.nextGaussian() * 0.45, y, p.z + rnd.nextGaussian() * 0.45, 0, 0, 0);
        }
        // The window is 0.04 of the shot, so in a 5 s shot the cloud spawns for about 4 ticks.
        if (Math.abs(fr - a.to) < 0.02f) { // nuage d'atterrissage
            for (int k = 0; k < 24; k++) {
                double ang = rnd.nextDouble() * Math.PI * 2;
                mc.level.addParticle(ParticleTypes.CLOUD, p.x, p.y + 0.1, p.z, Math.cos(ang) * 0.18, 0.02, Math.sin(ang) * 0.18);
            }
        }
    }

    /** Le Gouffre s'ouvre : anneau de nuages, poussière d'or et traits de lumière. */
    private static void burst(Minecraft mc, net.minecraft.world.phys.Vec3 c) {
        var rnd = mc.level.random;
        var gold = new DustParticleOptions(new Vector3f(1f, 0.86f, 0.5f), 1.6f);
        // 60 clouds evenly spaced around a circle, pushed outward at 0.45, with gold dust on every
        // other angle.
        for (int k = 0; k < 60; k++) {
            double ang = k * Math.PI * 2 / 60;
            mc.level.addParticle(ParticleTypes.CLOUD, c.x, c.y + 0.1, c.z, Math.cos(ang) * 0.45, 0.01, Math.sin(ang) * 0.45);
            if (k % 2 == 0) mc.level.addParticle(gold, c.x + Math.cos(ang) * 0.6, c.y + 0.3, c.z + Math.sin(ang) * 0.6, 0, 0.05, 0);
        }
        for (int k = 0; k < 20; k++)
            mc.level.addParticle(ParticleTypes.END_ROD, c.x, c.y + 0.2, c.z, rnd.nextGaussian() * 0.08, 0.15 + rnd.nextDouble() * 0.2, rnd.nextGaussian() * 0.08);
    }

    /** Le Gouffre maintenu : anneau de nuages qui tourne et s'élargit avec la fraction du tir. */
    private static void portal(Minecraft mc, net.minecraft.world.phys.Vec3 c, float fr, float now) {
        var rnd = mc.level.random;
        // The radius grows from 0.3 to 1.8 and reaches its maximum at fr = 0.625.
        double r = 0.3 + 1.5 * Math.min(1.0, fr * 1.6);
        var gold = new DustParticleOptions(new Vector3f(1f, 0.86f, 0.5f), 1.2f);
        for (int k = 0; k < 12; k++) {
            // now × 2.6 turns the ring over time; the random 0.2 roughens the spacing.
            double ang = now * 2.6 + k * Math.PI * 2 / 12 + rnd.nextDouble() * 0.2;
            double x = c.x + Math.cos(ang) * r, z = c.z + Math.sin(ang) * r;
            mc.level.addParticle(ParticleTypes.CLOUD, x, c.y + 0.15, z, -Math.sin(ang) * 0.06, 0.01, Math.cos(ang) * 0.06);
            if (k % 3 == 0) mc.level.addParticle(gold, x, c.y + 0.2 + rnd.nextDouble() * 0.6, z, 0, 0.02, 0);
        }
        if (rnd.nextInt(3) == 0)
            mc.level.addParticle(ParticleTypes.END_ROD, c.x + rnd.nextGaussian() * r * 0.4, c.y + 0.2, c.z + rnd.nextGaussian() * r * 0.4, 0, 0.12, 0);
    }

    /**
     * Modal screen: it swallows every key and click, draws the letterbox, text, choice buttons and
     * black veil, and reads the time from the shared static state.
     */
    public static final class CineScreen extends Screen {
        CineScreen() { super(Component.literal("Cinématique")); }
        /**
         * Rebuilt on every render, so clicks only hit buttons drawn in the last frame.
         */
        private int[][] buttons = new int[0][]; // {x, y, w, h} des boutons de choix en cours
        /**
         * Cache key. Example: 1920 × 1080 gives 19201080.
         */
        private int barFor = -1;
        private int barH;
        /** Hauteur des bandes noires : assez pour la plus longue réplique, recalculée si l'écran change. */
        private int bar() {
            if (barFor == width * 10000 + height) return barH;
            barFor = width * 10000 + height;
            int need = 0;
            // Measures every shot of both branches, so the bar height does not change after a
            // choice.
            for (Shot s : all) if (!s.black && !s.text.isBlank()) {
                String who = s.speaker != null ? s.speaker : speaker;
                // Each line takes 10 px, a speaker name 11 px more, plus a 10 px margin.
                need = Math.max(need, split(s.text, Math.min(width - 60, 420), false).size() * 10
                        + (who.isEmpty() ? 0 : 11) + 10);
            }
            // The bar is never shorter than 11% of the screen height.
            barH = Math.max(Math.round(height * 0.11f), need);
            return barH;
        }

        /**
         * Returning false means the game does not pause, so the world keeps ticking under the
         * film.
         */
        @Override public boolean isPauseScreen() { return false; }
        @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {} // pas de voile : le monde reste visible

        /**
         * budget is shared across lines and counts characters. Each line is centred by its full
         * width, so text does not shift as it is typed out. Returns the y after the last line
         * drawn.
         */
        private int drawLines(GuiGraphics g, List<String> lines, int y, int budget, int color, boolean wyn) {
            for (String l : lines) {
                if (budget <= 0) break;
                String part = l.length() <= budget ? l : l.substring(0, budget);
                budget -= l.length();
                var c = wyn ? com.dornetor.mod.client.screen.widget.PageStyle.wyn(part) : Component.literal(part);
                int w = font.width(wyn ? com.dornetor.mod.client.screen.widget.PageStyle.wyn(l) : Component.literal(l));
                g.drawString(font, c, (width - w) / 2, y, color, true);
                y += 10;
            }
            return y;
        }

        private List<String> split(String text, int w, boolean wyn) {
            List<String> out = new ArrayList<>();
            // Splitting with the same style used for drawing keeps the measured widths matching
            // the drawn ones.
            net.minecraft.network.chat.Style st = wyn ? com.dornetor.mod.client.screen.widget.PageStyle.wyn("a").getStyle() : net.minecraft.network.chat.Style.EMPTY;
            for (net.minecraft.network.chat.FormattedText ft : font.getSplitter().splitLines(text, w, st)) out.add(ft.getString());
            return out;
        }

        @Override
        public void render(GuiGraphics g, int mx, int my, float pt) {
            if (shots == null) return;
            float sec = Math.min(elapsed(), total);
            int idx = shotIndex(sec);
            Shot s = shots.get(idx);
            float into = sec - shotStart(idx);
            int bar = bar();
            // Assumes the player is present, which onFrame checks on each frame.
            String name = Minecraft.getInstance().player.getGameProfile().getName();
            String text = s.text.replace("{player}", name);

            if (s.black) { // réplique solennelle : fond noir, le texte seul
                g.fill(0, 0, width, height, 0xFF000000);
                if (!text.isBlank()) {
                    // Ellipsis characters are drawn as three dots.
                    String t = text.replace("…", "...");
                    List<String> lines = split(t, Math.min(width - 80, 360), true);
                    // 24 characters per second after 0.4 s. Example: 1.4 s into the shot shows 24
                    // characters.
                    int budget = typewriter ? (int) (Math.max(0f, into - 0.4f) * 24f) : Integer.MAX_VALUE;
                    g.pose().pushPose();
                    float sc = 1.5f;
                    // At scale 1.5 each 10 px line takes 15 px, so half the block is 7.5 px per
                    // line. Moving back by width/2 after scaling lets drawLines' centring land at
                    // the screen centre.
                    g.pose().translate(width / 2f, height / 2f - lines.size() * 7.5f, 0); // centré verticalement
                    g.pose().scale(sc, sc, 1f);
                    g.pose().translate(-width / 2f, 0, 0);
                    drawLines(g, lines, 0, budget, 0xFFEDE6D8, true); // ivoire pâle
                    g.pose().popPose();
                }
            } else {
                // Letterbox bars of height bar at the top and bottom.
                g.fill(0, 0, width, bar, 0xFF000000);
                g.fill(0, height - bar, width, height, 0xFF000000);
                if (!text.isBlank()) {
                    List<String> lines = split(text, Math.min(width - 60, 420), false);
                    String who = s.speaker != null ? s.speaker : speaker;
                    // The name and lines are centred in the lower bar, at least 4 px below its top
                    // edge.
                    int y = height - bar + Math.max(4, (bar - lines.size() * 10 - (who.isEmpty() ? 0 : 11)) / 2);
                    if (!who.isEmpty()) { var sp = com.dornetor.mod.client.screen.widget.PageStyle.wyn(who);
                        g.drawString(font, sp, (width - font.width(sp)) / 2, y, 0xFFFFD98A, true); y += 11; } // nom du locuteur
                    // 38 characters per second, with no delay.
                    int budget = typewriter ? (int) (into * 38f) : Integer.MAX_VALUE;
                    drawLines(g, lines, y, budget, 0xFFEDE6D8, false); // ivoire pâle
                }
            }

            // ---- le choix : boutons numérotés, le film attend le joueur ----
            Shot w = waitingShot();
            // The list is cleared every frame, so clicks choose nothing while the film is not
            // waiting.
            buttons = new int[0][];
            if (w != null) {
                int n = w.choice.length, gap = 12, bh = 20;
                int[] bw = new int[n];
                int sum = gap * (n - 1);
                // Each button is as wide as its label plus 28 px, but at least 140 px.
                for (int k = 0; k < n; k++) { bw[k] = Math.max(140, font.width(com.dornetor.mod.client.screen.widget.PageStyle.wyn(w.choice[k])) + 28); sum += bw[k]; }
                // The row is centred and sits 14 px above the lower bar.
                int x = (width - sum) / 2, y = height - bar - bh - 14;
                buttons = new int[n][];
                for (int k = 0; k < n; k++) {
                    boolean hov = mx >= x && mx < x + bw[k] && my >= y && my < y + bh;
                    g.fill(x, y, x + bw[k], y + bh, hov ? 0xE0221A10 : 0xCC0E0B08); // panneau sombre
                    int edge = hov ? 0xFFF5D08A : 0xFF9C7A45; // or / bronze
                    g.fill(x, y, x + bw[k], y + 1, edge); g.fill(x, y + bh - 1, x + bw[k], y + bh, edge);
                    g.fill(x, y, x + 1, y + bh, edge); g.fill(x + bw[k] - 1, y, x + bw[k], y + bh, edge);
                    var lab = com.dornetor.mod.client.screen.widget.PageStyle.wyn((k + 1) + ". " + w.choice[k]);
                    g.drawString(font, lab, x + (bw[k] - font.width(lab)) / 2, y + 6, hov ? 0xFFFFD98A : 0xFFEDE6D8, true);
                    buttons[k] = new int[]{x, y, bw[k], bh};
                    x += bw[k] + gap;
                }
            }

            // Once the time passes total, the screen stays fully black until stop runs.
            float b = waitingChoice() ? 0f : elapsed() >= total ? 1f : black(elapsed());
            // Only the alpha byte is set, so the veil is black.
            if (b > 0.01f) g.fill(0, 0, width, height, (int) (b * 255) << 24);
        }

        @Override
        public boolean mouseClicked(double mx, double my, int btn) { // modal : aucun clic ne passe au jeu
            for (int k = 0; k < buttons.length; k++) {
                int[] r = buttons[k];
                // A hit calls choose with the 1-based button number.
                if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3]) { choose(k + 1); return true; }
            }
            return true; // avale tout clic (même hors des boutons)
        }

        @Override
        public boolean keyPressed(int key, int scan, int mods) {
            if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
                // Escape only sends a request. The film keeps running until stop is called, and
                // Escape is swallowed even with noskip.
                if (!noskip) StoryClient.send("cine.skip"); // c'est le serveur qui arrête le film
                return true;
            }
            if (key >= org.lwjgl.glfw.GLFW.GLFW_KEY_1 && key <= org.lwjgl.glfw.GLFW.GLFW_KEY_9) {
                // choose ignores numbers beyond the option count, and ignores them when no choice
                // is pending.
                choose(key - org.lwjgl.glfw.GLFW.GLFW_KEY_1 + 1); // touches 1 à 9 = choix correspondant
                return true;
            }
            return true; // modal : aucune autre touche ne passe au jeu
        }

        /**
         * Otherwise the base Screen would close itself on Escape.
         */
        @Override public boolean shouldCloseOnEsc() { return false; }
    }

    /** Pendant le film, seul le double visible est dessiné parmi les joueurs. */
    @SubscribeEvent
    public static void onRenderPlayer(net.neoforged.neoforge.client.event.RenderPlayerEvent.Pre e) {
        if (cam == null) return;
        // Every player except the visible double is cancelled, the local player included.
        if (e.getEntity() != dbl || dblHidden) e.setCanceled(true);
    }
}

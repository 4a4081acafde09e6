/*
 * Holds the client settings as static fields, loaded from a JSON file in the config directory when
 * the class is first used and written back whole by save(). The other methods reach optional mods
 * by reflection. Each getter returns null when the mod, its class or its config is unavailable,
 * and each setter then does nothing, so callers can treat null as "option unavailable". ouvrir()
 * handles the story's request to show the settings and answers with a message in both branches.
 */
package com.dornetor.mod.client.reglages;

import com.dornetor.mod.client.story.StoryClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Les réglages client : volumes et ondes sauvegardés dans config/dornetor/reglages.json ; Iris,
 * Distant Horizons et Simple Voice Chat atteints par réflexion.
 *
 * Tout passe par des accès tolérants : une absence du mod ne fait jamais tomber les réglages.
 */
public final class Reglages {
    private Reglages() {}

    /**
     * Resolved once at class load: the dornetor sub-folder of the game config directory.
     */
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("dornetor").resolve("reglages.json");

    /**
     * This is the only field that load always overwrites: a file without this key reads as false.
     */
    public static boolean faits;      // a-t-on déjà validé ses réglages
    public static float voix = 1f;    // volume des voix
    public static float musique = 1f; // volume de la musique
    public static boolean vagues = true; // ondes activées

    static { load(); }

    public static void load() {
        try {
            // A missing file keeps the defaults. Any read, parse or type error is swallowed, and
            // fields assigned before the error keep their new values.
            if (!Files.exists(FILE)) return;
            JsonObject o = JsonParser.parseString(Files.readString(FILE, StandardCharsets.UTF_8)).getAsJsonObject();
            faits = o.has("faits") && o.get("faits").getAsBoolean();
            // Volumes are clamped into 0..1 on reading, so a hand-edited 1.5 becomes 1 and -0.2
            // becomes 0. Absent keys keep their current value.
            if (o.has("voix")) voix = clamp(o.get("voix").getAsFloat());
            if (o.has("musique")) musique = clamp(o.get("musique").getAsFloat());
            if (o.has("vagues")) vagues = o.get("vagues").getAsBoolean();
        } catch (Exception ignored) {}
    }

    public static void save() {
        try {
            // The folder is created first so the write has a parent. All four keys are rewritten
            // each time, and an I/O failure is ignored, leaving the values only in memory.
            Files.createDirectories(FILE.getParent());
            JsonObject o = new JsonObject();
            o.addProperty("faits", faits);
            o.addProperty("voix", voix);
            o.addProperty("musique", musique);
            o.addProperty("vagues", vagues);
            Files.writeString(FILE, o.toString(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {}
    }

    /**
     * Keeps v within 0..1: 1.5 becomes 1, -0.2 becomes 0, and 0.4 stays 0.4.
     */
    private static float clamp(float v) { return Math.max(0f, Math.min(1f, v)); }

    // ── Le volume des voix ──

    /** Sons de voix (Odin et les « voix. » du mod) : c'est ce que règle « voix ». */
    public static boolean isVoice(String id) {
        // Matches on the sound id prefix only. A null id counts as not a voice.
        return id != null && (id.startsWith("foxdeathmod:odin.") || id.startsWith("foxdeathmod:voix."));
    }

    // ── Iris : shaders oui/non ──

    /** Les shaders sont-ils en marche ? null si Iris n'est pas là. */
    public static Boolean shaders() {
        // A boxed Boolean gives three answers: true, false, or null when Iris is absent or any
        // reflective step throws.
        try {
            Object api = Class.forName("net.irisshaders.iris.api.v0.IrisApi").getMethod("getInstance").invoke(null);
            Object cfg = api.getClass().getMethod("getConfig").invoke(api);
            return (Boolean) Class.forName("net.irisshaders.iris.api.v0.IrisApiConfig")
                    .getMethod("areShadersEnabled").invoke(cfg);
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Asks Iris to change and apply the shader state in one call. Without Iris this does nothing.
     */
    public static void shaders(boolean on) {
        try {
            Object api = Class.forName("net.irisshaders.iris.api.v0.IrisApi").getMethod("getInstance").invoke(null);
            Object cfg = api.getClass().getMethod("getConfig").invoke(api);
            Class.forName("net.irisshaders.iris.api.v0.IrisApiConfig")
                    .getMethod("setShadersEnabledAndApply", boolean.class).invoke(cfg, on);
        } catch (Throwable ignored) {}
    }

    // ── Distant Horizons : le relief lointain ──

    /** Lis une option de graphisme Distant Horizons par l'API Delayed. null si la config n'est pas prête. */
    private static Object dhValue(String name) throws Exception {
        // The Delayed holder's configs field is null until DH fills it, which gives a null return
        // distinct from a thrown error.
        Class<?> api = Class.forName("com.seibel.distanthorizons.api.DhApi$Delayed");
        Object cfg = api.getField("configs").get(null);
        if (cfg == null) return null;
        Object gr = Class.forName("com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig")
                .getMethod("graphics").invoke(cfg);
        Class<?> gc = Class.forName("com.seibel.distanthorizons.api.interfaces.config.client.IDhApiGraphicsConfig");
        return gc.getMethod(name).invoke(gr);
    }

    /**
     * Shared by every DH option: reads any config value object through the common value interface.
     */
    private static Object dhGet(Object v) throws Exception {
        return Class.forName("com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue")
                .getMethod("getValue").invoke(v);
    }

    /**
     * setValue takes Object, so the boolean or int passed in arrives boxed.
     */
    private static void dhSet(Object v, Object x) throws Exception {
        Class.forName("com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue")
                .getMethod("setValue", Object.class).invoke(v, x);
    }

    /** Le relief lointain est-il actif ? null si DH n'est pas là. */
    public static Boolean lointain() {
        // A null from dhValue (config not ready) and a thrown error (DH absent) both give null.
        try { Object v = dhValue("renderingEnabled"); return v == null ? null : (Boolean) dhGet(v); }
        catch (Throwable ignored) { return null; }
    }

    public static void lointain(boolean on) {
        try { Object v = dhValue("renderingEnabled"); if (v != null) dhSet(v, on); }
        catch (Throwable ignored) {}
    }

    /** La distance relief, en chunks. null si DH n'est pas là. */
    public static Integer lointainDistance() {
        // If the value is not an Integer, the cast throws and the catch also turns that into null.
        try { Object v = dhValue("chunkRenderDistance"); return v == null ? null : (Integer) dhGet(v); }
        catch (Throwable ignored) { return null; }
    }

    public static void lointainDistance(int chunks) {
        // The int is boxed to Integer for setValue. Nothing happens while the config is not ready.
        try { Object v = dhValue("chunkRenderDistance"); if (v != null) dhSet(v, chunks); }
        catch (Throwable ignored) {}
    }

    // ── Simple Voice Chat ──

    /** L'écran vocal officiel, fabriqué par SVC lui-même s'il est là. null s'il n'y est pas. */
    public static Screen voiceChatScreen(Screen parent) {
        // The constructor taking a Screen is found and called by reflection. Any failure,
        // including SVC being absent, gives null.
        try {
            return (Screen) Class.forName("de.maxhenkel.voicechat.gui.VoiceChatSettingsScreen")
                    .getConstructor(Screen.class).newInstance(parent);
        } catch (Throwable ignored) { return null; }
    }

    public static boolean hasVoiceChat() {
        // Only checks that the class loads, without building the screen.
        try { Class.forName("de.maxhenkel.voicechat.gui.VoiceChatSettingsScreen"); return true; }
        catch (Throwable ignored) { return false; }
    }

    /**
     * Package-level shortcut to the client instance.
     */
    static Minecraft mc() { return Minecraft.getInstance(); }

    /** Ouvre l'écran des réglages, sauf s'ils sont déjà faits et que force n'est pas demandé. */
    public static void ouvrir(JsonObject o) {
        // The force flag is optional in the payload. When it is absent or false, the saved faits
        // decides whether the screen is shown.
        boolean force = o.has("force") && o.get("force").getAsBoolean();
        if (faits && !force) {
            // Pas la peine de rouvrir : on rend la main tout de suite.
            StoryClient.send("reglages.fin", new JsonObject());
            return;
        }
        // The story is notified first, then the settings screen replaces any open screen.
        StoryClient.send("reglages.ouvert", new JsonObject());
        Minecraft.getInstance().setScreen(new ReglagesScreen(true));
    }
}

/*
 * Puts the player's key bindings back after load and applies a one-time preset to other mods'
 * factory bindings. snapshot must run before the game loads its options: it copies the key_ lines
 * of options.txt into SAVED. On the first tick with a real screen or level, onClientTick resets
 * each mapping that differs from its snapshot. It then applies PRESET to mappings still at their
 * default if the marker's version is below PRESET_VERSION, and saves options once if anything
 * changed. That tick also tells LoadWatchdog that loading finished.
 */
package com.dornetor.mod.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.settings.KeyModifier;

import org.slf4j.Logger;

/**
 * Garde-fou des touches, au lancement du client.
 *
 * Avant le chargement, on relit les touches enregistrées dans options.txt ; une fois le jeu chargé,
 * chaque touche qui a changé entre-temps est remise comme le joueur l'avait. Ensuite, une seule fois
 * par version du préréglage (marqueur dans config/foxdeathmod/keyguard.txt), les touches d'autres mods
 * restées à leur valeur d'usine reçoivent la valeur du préréglage, pour éviter des conflits.
 */
public final class KeyGuard {
    private KeyGuard() {}

    private static final Logger LOG = LogUtils.getLogger();

    /** Version du préréglage ; le préréglage est appliqué si le marqueur porte une version inférieure. */
    private static final int PRESET_VERSION = 1;

    /** Préréglage : nom de touche → valeur options.txt.
     *  Chaque entrée n'est posée que si la touche est à sa valeur d'usine. */
    private static final Map<String, String> PRESET = new LinkedHashMap<>();
    static {
        PRESET.put("key.hide_icons",            "key.keyboard.unknown");
        PRESET.put("key.mute_microphone",       "key.keyboard.unknown");
        PRESET.put("key.disable_voice_chat",    "key.keyboard.unknown");
        PRESET.put("key.voice_chat",            "key.keyboard.f6");
        PRESET.put("key.voice_chat_group",      "key.keyboard.f7");
        PRESET.put("iris.keybind.toggleShaders","key.keyboard.unknown");
        PRESET.put("iris.keybind.shaderPackSelection", "key.keyboard.unknown");
        PRESET.put("iris.keybind.reload",       "key.keyboard.unknown");
        PRESET.put("key.saveToolbarActivator",  "key.keyboard.unknown");
        PRESET.put("key.loadToolbarActivator",  "key.keyboard.unknown");
        PRESET.put("key.ok_zoomer.zoom",        "key.keyboard.grave.accent");
    }

    // Touches lues dans options.txt avant le chargement : nom → valeur enregistrée.
    private static final Map<String, String> SAVED = new HashMap<>();

    private static boolean done;

    /** Relit les touches d'options.txt, avant que le jeu ait pu y toucher. */
    public static void snapshot() {
        java.nio.file.Path file = FMLPaths.GAMEDIR.get().resolve("options.txt");
        try {
            if (!Files.exists(file)) return; // 1er lancement : rien à retenir
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (!line.startsWith("key_")) continue;
                int i = line.indexOf(':');
                // Worked example: "key_key.jump:key.keyboard.space" stores "key.jump" →
                // "key.keyboard.space". substring(4) drops the "key_" prefix, and i > 4 rejects
                // lines with no name before the colon.
                if (i > 4) SAVED.put(line.substring(4, i), line.substring(i + 1).trim());
            }
        } catch (IOException | RuntimeException e) {
            LOG.warn("[KeyGuard] options.txt illisible : {}", e.toString());
        }
    }

    /** Au premier tick où le jeu est chargé : remet chaque touche comme dans options.txt, puis applique
     *  le préréglage s'il ne l'a pas encore été, et enregistre les options si quelque chose a changé. */
    public static void onClientTick(ClientTickEvent.Post e) {
        if (done) return;
        Minecraft mc = Minecraft.getInstance();
        // A loading overlay still showing, or neither a screen nor a level, means the game has not
        // finished loading, so the tick is skipped.
        if (mc.getOverlay() != null || (mc.screen == null && mc.level == null)) return; // pas encore de vrai jeu
        // Set before any work, so the restore and preset run at most once per launch even if
        // something below throws.
        done = true;
        LoadWatchdog.loaded();

        int restored = 0, preset = 0;
        for (KeyMapping km : mc.options.keyMappings) {
            String want = SAVED.get(km.getName());
            // The comparison uses asSaved's format, so mappings already matching options.txt are
            // neither touched nor counted.
            if (want != null && !want.equals(asSaved(km))) {
                apply(km, want);
                restored++;
            }
        }

        Path marker = FMLPaths.CONFIGDIR.get().resolve("foxdeathmod").resolve("keyguard.txt");
        // presetVersion returns 0 for a missing or unreadable marker, so the preset then applies.
        if (presetVersion(marker) < PRESET_VERSION) {
            for (KeyMapping km : mc.options.keyMappings) {
                String to = PRESET.get(km.getName());
                // isDefault keeps the preset from overriding anything the player or a restore
                // above has set.
                if (to != null && km.isDefault()) { // seulement si la touche est à sa valeur d'usine
                    apply(km, to);
                    preset++;
                }
            }
            try {
                Files.createDirectories(marker.getParent());
                // The marker is written even when no mapping matched, so the preset is not tried
                // again next launch. If the write fails, it will be.
                Files.writeString(marker, "# Conflits de touches d'usine déjà nettoyés (ne pas modifier)\npreset=" + PRESET_VERSION + "\n");
            } catch (IOException ex) {
                LOG.warn("[KeyGuard] marqueur non écrit : {}", ex.toString());
            }
        }

        if (restored + preset > 0) {
            // Rebuilds the client's key lookup after codes changed, so presses resolve to the new
            // keys.
            KeyMapping.resetMapping();      // resynchronise la table des touches dans le client
            mc.options.save();              // enregistre options.txt
            LOG.info("[KeyGuard] {} touche(s) remise(s) comme le joueur les avait, {} conflit(s) d'usine retiré(s)",
                    restored, preset);
        }
    }

    /** La touche au format options.txt, avec le :modificateur au besoin. */
    private static String asSaved(KeyMapping km) {
        String s = km.saveString();
        // A mapping with a modifier gets it appended after a colon, matching what apply splits
        // back apart.
        return km.getKeyModifier() != KeyModifier.NONE ? s + ":" + km.getKeyModifier() : s;
    }

    /** Applique une valeur au format options.txt (touche, puis :modificateur facultatif).
     *  Une valeur illisible ne touche à rien. */
    private static void apply(KeyMapping km, String saved) {
        try {
            // The part before the first colon is the key name and the optional second part is the
            // modifier. A bad key or modifier throws, which is logged, and the mapping keeps its
            // current value.
            String[] p = saved.split(":");
            KeyModifier mod = p.length > 1 ? KeyModifier.valueFromString(p[1]) : KeyModifier.NONE;
            km.setKeyModifierAndCode(mod, InputConstants.getKey(p[0]));
        } catch (RuntimeException ex) {
            LOG.warn("[KeyGuard] touche {} illisible ({}) : {}", km.getName(), saved, ex.toString());
        }
    }

    /** La version du préréglage déjà appliqué ; 0 si le marqueur est absent ou illisible. */
    private static int presetVersion(Path marker) {
        try {
            if (!Files.exists(marker)) return 0;
            for (String line : Files.readAllLines(marker, StandardCharsets.UTF_8)) {
                // The first "preset=" line wins. A non-numeric value throws and falls through to
                // 0.
                if (line.startsWith("preset=")) return Integer.parseInt(line.substring(7).trim());
            }
            return 0;
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }
}

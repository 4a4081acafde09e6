/*
 * Supplies float settings from claude-tune.json in the game directory, reloaded while the game
 * runs. get calls refresh first. refresh touches the disk at most every 500 ms and reparses only
 * when the file's modification time changes.
 */
package com.dornetor.mod.client.claude;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minecraft.client.Minecraft;

/**
 * Réglages live : valeurs lues dans claude-tune.json, à la racine du
 * gameDirectory, sans relancer le jeu.
 *
 * Illisible / absent ? On retombe sur la valeur par défaut demandée par le
 * code. Le fichier est relu quand sa date de modification change, au plus
 * toutes les 500 ms.
 */
public final class ClaudeTune {
    /**
     * An empty object makes every get return its default.
     */
    private static JsonObject values = new JsonObject();
    /**
     * -1 means no file is currently loaded.
     */
    private static long lastModified = -1;
    private static long lastCheck = 0;

    private ClaudeTune() {}

    /** Valeur claude-tune.json[key] si présente, sinon {@code def}. */
    public static float get(String key, float def) {
        refresh();
        try {
            return values.has(key) ? values.get(key).getAsFloat() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static void refresh() {
        long now = System.currentTimeMillis();
        if (now - lastCheck < 500) return;          // pas de disque chaque frame
        lastCheck = now;
        try {
            File f = new File(Minecraft.getInstance().gameDirectory, "claude-tune.json");
            if (!f.exists()) {
                // Deleting the file resets to defaults once; later checks find lastModified
                // already -1 and skip the reset.
                if (lastModified != -1) { values = new JsonObject(); lastModified = -1; }
                return;
            }
            if (f.lastModified() == lastModified) return;   // inchangé
            lastModified = f.lastModified();
            values = JsonParser.parseString(
                    Files.readString(f.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            // A parse failure falls back to defaults but keeps lastModified, so the same broken
            // file is not reparsed until it changes again.
            values = new JsonObject();
        }
    }
}

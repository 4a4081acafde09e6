/*
 * Loads client settings lazily from a JSON file in the config directory into one shared Data
 * instance, and writes it back on save. get reads the file only on its first call; a missing or
 * unparsable file yields defaults. Later calls return the same object, so changes made to it are
 * exactly what save writes.
 */
package com.dornetor.mod.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Paramètres client (un fichier Gson dans config/) : {@code elvania_client.json}.
 * Valeurs par défaut si le fichier est absent ou illisible. */
public final class ElvaniaSettings {
    /**
     * Field names are the JSON keys. Gson builds Data through its no-arg constructor, so a field
     * missing from the file keeps the initial value shown here.
     */
    public static final class Data {
        public float ambientMusic = 0.8f; // volume musique d'ambiance
        public boolean partyHud = true; // HUD d'équipe
        public boolean lookInfo = true; // infos sur ce qui est regardé
        public int minimapZoom = 2; // niveau de zoom de la minimap
        public boolean preciseTracking = false; // suivi de position précis
        public boolean feuillage = true; // rendu du feuillage
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static Data data;

    private ElvaniaSettings() {}

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("elvania_client.json");
    }

    public static Data get() {
        if (data == null) {
            try {
                data = Files.exists(file())
                        ? GSON.fromJson(Files.readString(file(), StandardCharsets.UTF_8), Data.class)
                        : null;
            } catch (Exception ignored) {
            }
            // Covers a missing file, an exception swallowed above, and Gson returning null.
            if (data == null) data = new Data();
        }
        return data;
    }

    public static void save() {
        try {
            // Write errors are swallowed; the in-memory settings stay as they are either way.
            Files.writeString(file(), GSON.toJson(get()), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }
}

/*
 * Keeps the server's list of added music tracks, mapping each track id to its expected SHA-1, and
 * a local disk cache of their .ogg files. receiveList replaces the list, registers the titles in
 * MusicTracks.ALL, and asks the server for each file whose cached hash does not match. receiveFile
 * writes the files the server sends back into the cache. file() exposes a track only when it is
 * both listed and present on disk.
 */
package com.dornetor.mod.client.music;

import com.dornetor.mod.client.story.StoryClient;
import com.dornetor.mod.music.MusicTracks;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;

/** Index + cache des musiques ajoutées (ID -> SHA1 attendu). */
public final class MusicLibraryClient {
    private MusicLibraryClient() {
    }

    /**
     * Track id to expected SHA-1 hex string, taken from the latest list.
     */
    private static final Map<String, String> SHA = new HashMap<>();
    /**
     * Keys of id plus hash that have already been requested; receiveList never clears it, so each
     * version is requested at most once.
     */
    private static final Set<String> ASKED = new HashSet<>();

    private static Path cache() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("elvania_music_cache");
    }

    /** Fichier jouable si l'index connaît la piste et que le fichier existe dans le cache. */
    public static Path file(String id) {
        if (!SHA.containsKey(id)) return null;
        // Only existence is checked here, not the hash, so a file left over from an older version
        // is still returned.
        Path f = cache().resolve(id + ".ogg");
        return Files.exists(f) ? f : null;
    }

    /** La piste est dans la liste reçue (même sans fichier téléchargé). */
    public static boolean isAdded(String id) {
        return SHA.containsKey(id);
    }

    public static void receiveList(JsonObject o) {
        // Titles from the previous list are removed first, so tracks that are missing from the new
        // list also disappear from MusicTracks.ALL.
        for (String id : SHA.keySet()) MusicTracks.ALL.remove(id);
        SHA.clear();
        for (JsonElement e : o.getAsJsonArray("tracks")) {
            JsonObject t = e.getAsJsonObject();
            String id = t.get("id").getAsString();
            String sha = t.get("sha1").getAsString();
            SHA.put(id, sha);
            MusicTracks.ALL.put(id, t.get("title").getAsString());
            // seul ce qui manque (ou diffère) est demandé, une seule fois par version
            if (!sha.equals(shaOf(cache().resolve(id + ".ogg")))
                    && ASKED.add(id + sha)) {
                JsonObject q = new JsonObject();
                q.addProperty("id", id);
                StoryClient.send("music.fetch", q);
            }
        }
    }

    // une piste par paquet fichier, données en base64
    public static void receiveFile(JsonObject o) {
        try {
            String id = o.get("id").getAsString();
            // The id becomes a file name, so only 1 to 40 lowercase letters, digits or underscores
            // are accepted; a slash or ".." cannot get through.
            if (!id.matches("[a-z0-9_]{1,40}")) return; // pas de chemin libre venu du réseau
            byte[] data = Base64.getDecoder().decode(o.get("data").getAsString());
            Files.createDirectories(cache());
            // Overwrites any older cached copy of the same id.
            Files.write(cache().resolve(id + ".ogg"), data);
        } catch (Exception ignored) {
            // paquet invalide ou écriture impossible : fichier ignoré
        }
    }

    private static String shaOf(Path f) {
        try {
            // A missing or unreadable file returns the empty string, and receiveList then treats
            // it as a hash mismatch.
            if (!Files.exists(f)) return "";
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(f)));
        } catch (Exception e) {
            return "";
        }
    }
}

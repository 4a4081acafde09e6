/*
 * Computes the MD5 of the mod's own jar once and compares it with the hash a client sends in a
 * JSON string, disconnecting players whose hash differs. self() caches the lowercase hex digest in
 * a static field. onClient skips the check whenever either side has no hash, so an unreadable jar
 * or a missing field never causes a kick.
 */
package com.dornetor.mod.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

public final class ModStamp {
    private static String self;

    private ModStamp() {}

    /* MD5 du jar du mod, calculé une seule fois ; chaîne vide si le jar est introuvable ou illisible. */
    public static synchronized String self() {
        // The failure result "" is cached as well, so a failed read is not retried on later calls.
        if (self != null) return self;
        try {
            Path p = ModList.get().getModFileById("foxdeathmod").getFile().getFilePath();
            // A path that is not a regular file yields no hash, which disables the check in
            // onClient.
            if (!Files.isRegularFile(p)) return self = "";
            byte[] d = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(p));
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so a 16-byte digest gives 32 characters,
            // to be compared exactly with the client's value.
            for (byte b : d) sb.append(String.format("%02x", b));
            return self = sb.toString();
        } catch (Exception e) {
            return self = "";
        }
    }

    /** Compare le MD5 envoyé par le client (champ "h") au nôtre. Différent : on le met à la porte
     *  avec la marche à suivre. Absent, vide ou illisible : rien. */
    public static void onClient(ServerPlayer player, String json) {
        String mine = self();
        if (mine.isEmpty()) return;
        String theirs;
        try {
            // Malformed JSON, a non-object value or a non-string "h" field throws here, and the
            // player is left connected.
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            theirs = o.has("h") ? o.get("h").getAsString() : "";
        } catch (Exception e) {
            return;
        }
        if (theirs.isEmpty() || theirs.equals(mine)) return;
        LogUtils.getLogger().info("[ModStamp] {} a un mod différent ({} au lieu de {}) : déconnecté",
                player.getGameProfile().getName(), theirs, mine);
        player.connection.disconnect(Component.literal(
                "§6Ton mod Wynxus n'est pas à jour.\n\n"
                        + "§fFerme complètement le jeu, attends quelques secondes,\n"
                        + "puis relance-le depuis le launcher : il téléchargera la bonne version."));
    }
}

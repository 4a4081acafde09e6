/*
 * Sets a Discord Rich Presence status on Windows by speaking the IPC framing directly over a named
 * pipe. start launches one daemon thread running loop. loop opens the first reachable pipe, sends
 * a handshake, then every 15 s sends a SET_ACTIVITY command built by activity and reads the reply.
 * Each message is an 8-byte little-endian header (opcode, body length) followed by UTF-8 JSON;
 * write produces it and read parses it. Any failure closes the pipe and the loop retries after 30
 * s, until the thread is interrupted.
 */
package com.dornetor.mod.client;

import com.dornetor.mod.ship.ShipCollisions;
import com.dornetor.mod.ship.ShipEntity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.slf4j.Logger;

/**
 * Statut « en jeu » sur le profil Discord, via le socket local par lequel Discord discute avec ses jeux
 * (protocole RPC Discord — Rich Presence). Pas de bibliothèque : sur Windows Discord écoute sur un tuyau
 * nommé {@code \\.\pipe\discord-ipc-N}.
 */
public final class DiscordPresence {
    /** Identifiant de l'application sur le portail développeur Discord. */
    public static final String APP_ID = "YOUR_DISCORD_APP_ID";

    private DiscordPresence() {}

    /**
     * Set once start has launched the thread, so later calls return at once.
     */
    private static volatile boolean started;

    /**
     * Seconds since the epoch at class load, sent as the activity start on every update, so the
     * elapsed timer counts from game launch and is not reset every 15 s.
     */
    private static final long START = System.currentTimeMillis() / 1000;

    /** Une seule fois par lancement du jeu. */
    public static void start() {
        // Does nothing unless the OS name contains "win", since the named-pipe path opened below
        // exists only there.
        if (started || APP_ID.isEmpty()
                || !System.getProperty("os.name", "").toLowerCase().contains("win")) return;
        started = true;
        Thread t = new Thread(DiscordPresence::loop, "HAVENCREST-Discord");
        t.setDaemon(true);           // ne retient jamais l'arrêt du jeu
        t.start();
    }

    private static final Logger LOG = LogUtils.getLogger();

    private static void loop() {
        LOG.info("[discord] statut HAVENCREST : démarrage");
        while (true) {
            // try-with-resources closes the pipe whenever the inner loop exits by an exception. A
            // null from open is allowed here and only leads to the log line and the 30 s wait.
            try (var pipe = open()) {                 // Discord lancé après le jeu : on réessaie
                if (pipe == null) {
                    LOG.info("[discord] application Discord introuvable (pas lancée ?), nouvel essai dans 30 s");
                } else {
                    var hello = new JsonObject();
                    hello.addProperty("v", 1);
                    hello.addProperty("client_id", APP_ID);
                    write(pipe, 0, hello);                    // 0 = handshake
                    LOG.info("[discord] connecté : {}", read(pipe));

                    boolean first = true;
                    while (true) {
                        if (Minecraft.getInstance() == null) {
                            Thread.sleep(2000);               // client pas encore prêt
                            continue;
                        }
                        write(pipe, 1, activity());           // 1 = frame (commande)
                        // Every command's reply is read before the next send, so each read lines
                        // up with its own reply. Only the first reply and replies containing an
                        // ERROR event are logged.
                        String r = read(pipe);
                        if (first || r.contains("\"evt\":\"ERROR\"")) LOG.info("[discord] statut envoyé, réponse : {}", r);
                        first = false;
                        Thread.sleep(15000);
                    }
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                LOG.info("[discord] coupé : {}", e.toString()); // Discord fermé, relu au prochain essai
            }
            // Reached after Discord is missing or the pipe breaks. An interrupt during any sleep
            // ends the thread for good.
            try { Thread.sleep(30000); } catch (InterruptedException e) { return; }
        }
    }

    private static RandomAccessFile open() {
        // Tries discord-ipc-0 through discord-ipc-9 in order and returns the first that opens
        // read-write, or null if none does.
        for (int i = 0; i < 10; i++) {
            try {
                return new RandomAccessFile("\\\\.\\pipe\\discord-ipc-" + i, "rw");
            } catch (Exception ignored) {}
        }
        return null;
    }

    private static JsonObject activity() {
        var mc = Minecraft.getInstance();
        String state = "Au menu";
        var p = mc.player;
        if (p != null && mc.level != null) {
            // Riding a ShipEntity counts as being at the helm. Otherwise, being near a ship counts
            // as aboard. Failing both, a dimension path containing "quartier" picks the district
            // label, and anything else is exploring. With no player or level the state stays "Au
            // menu".
            boolean helm = p.getVehicle() instanceof ShipEntity;
            boolean aboard = !helm && ShipCollisions.nearShip(p);
            String dim = mc.level.dimension().location().getPath();
            state = helm ? "À la barre d'un navire" : aboard ? "À bord d'un navire"
                    : dim.contains("quartier") ? "Dans le quartier" : "En exploration";
        }

        var act = new JsonObject();
        act.addProperty("details", "HAVENCREST · serveur survie");
        act.addProperty("state", state);
        var ts = new JsonObject();
        ts.addProperty("start", START);
        act.add("timestamps", ts);
        var assets = new JsonObject();
        assets.addProperty("large_image", "logo");
        assets.addProperty("large_text", "HAVENCREST");
        act.add("assets", assets);
        var site = new JsonObject();
        site.addProperty("label", "Le site");
        site.addProperty("url", "https://havencrest.example");
        var btns = new JsonArray();
        btns.add(site);
        act.add("buttons", btns);

        var args = new JsonObject();
        // The command carries the current process id and a fresh random nonce each time it is
        // built.
        args.addProperty("pid", ProcessHandle.current().pid());
        args.add("activity", act);
        var cmd = new JsonObject();
        cmd.addProperty("cmd", "SET_ACTIVITY");
        cmd.add("args", args);
        cmd.addProperty("nonce", java.util.UUID.randomUUID().toString());
        return cmd;
    }

    private static void write(RandomAccessFile pipe, int op, JsonObject json) throws Exception {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        // Worked example: a 50-byte body gives a 58-byte buffer made of the opcode as 4
        // little-endian bytes, then 50 as 4 little-endian bytes, then the body.
        var b = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(op).putInt(body.length).put(body);
        pipe.write(b.array());
    }

    private static String read(RandomAccessFile pipe) throws Exception {
        byte[] head = new byte[8];
        pipe.readFully(head);
        // The length is read from header bytes 4–7; the opcode in bytes 0–3 is not used. A length
        // of 0 or less, or of 1 MiB or more, returns "" without reading a body. Longer replies are
        // cut to 300 characters for the log.
        int len = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
        if (len <= 0 || len >= (1 << 20)) return "";
        byte[] body = new byte[len];
        pipe.readFully(body);
        String r = new String(body, StandardCharsets.UTF_8);
        return r.length() > 300 ? r.substring(0, 300) : r;
    }
}

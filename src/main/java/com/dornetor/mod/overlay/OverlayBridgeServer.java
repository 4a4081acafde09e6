/*
 * Feeds an external overlay (a stream or desktop overlay running on the same machine) with the
 * party frames. start opens a socket on the loopback interface only; a daemon thread accepts
 * overlay clients and sends each new one the latest party line at once. broadcastPartyStats turns
 * the members into one JSON line, keeps it as the latest, and writes it to every connected
 * overlay; a client whose write fails is dropped.
 */
package com.dornetor.mod.overlay;

import com.dornetor.mod.network.PartyStatsPacket;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Pont local vers l'overlay : une ligne JSON {@code {"type":"party","members":[...]}} par mise à
 * jour du party frame, sur 127.0.0.1:{@value #PORT}.
 */
public final class OverlayBridgeServer {

    public static final int PORT = 47922;

    private static final List<Socket> CLIENTS = new CopyOnWriteArrayList<>();
    /** Dernière ligne envoyée, rejouée à chaque nouvel overlay ; null avant la première. */
    private static volatile String last;
    private static ServerSocket server;

    private OverlayBridgeServer() {}

    /** Ouvre le pont (une seule fois) ; un port occupé le laisse fermé. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            ServerSocket s = new ServerSocket(PORT, 8, InetAddress.getByName("127.0.0.1"));
            server = s;
            Thread t = new Thread(() -> loop(s), "Overlay bridge");
            // Daemon, so this thread never keeps the JVM alive on exit.
            t.setDaemon(true);
            t.start();
        } catch (Exception ex) {
            System.out.println("[DorneTorMod/Overlay] pont indisponible sur 127.0.0.1:" + PORT + " : " + ex);
        }
    }

    private static void loop(ServerSocket s) {
        while (!s.isClosed()) {
            try {
                Socket c = s.accept();
                synchronized (CLIENTS) {
                    CLIENTS.add(c);
                    String l = last;
                    if (l != null) write(c, l);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /** Pousse l'état du party frame à tous les overlays connectés. */
    public static void broadcastPartyStats(List<PartyStatsPacket.Member> members) {
        JsonArray arr = new JsonArray();
        for (PartyStatsPacket.Member m : members) {
            JsonObject o = new JsonObject();
            o.addProperty("uuid", m.uuid().toString());
            o.addProperty("name", m.username());
            o.addProperty("health", m.health());
            o.addProperty("maxHealth", m.maxHealth());
            o.addProperty("mana", m.mana());
            o.addProperty("maxMana", m.maxMana());
            o.addProperty("classId", m.classId());
            arr.add(o);
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("type", "party");
        msg.add("members", arr);
        String line = msg.toString();
        synchronized (CLIENTS) {
            last = line;
            for (Socket c : CLIENTS) write(c, line);
        }
    }

    private static void write(Socket c, String line) {
        try {
            OutputStream out = c.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (Exception ex) {
            CLIENTS.remove(c);
            try { c.close(); } catch (Exception ignored) {}
        }
    }
}

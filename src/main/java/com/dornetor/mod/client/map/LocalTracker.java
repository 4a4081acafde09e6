/*
 * Publishes the local player's position to a loopback HTTP endpoint while the precise-tracking
 * setting is on. The client tick starts or stops the socket and rewrites a JSON snapshot string;
 * one daemon thread accepts a connection at a time, reads the request line and the Origin header,
 * and answers from the latest snapshot. The two threads share only the volatile snapshot; the
 * server field is touched only from the tick.
 */
package com.dornetor.mod.client.map;

import com.dornetor.mod.client.ElvaniaSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * « Suivi précis » — petit serveur HTTP sur 127.0.0.1:47920 qui expose la position du joueur local.
 * Route `GET /pos` → `{uuid,name,dim,x,y,z,yaw,t}`. Actif seulement si
 * `ElvaniaSettings.preciseTracking` est coché.
 *
 *  - Écoute uniquement sur l'interface loopback.
 *  - CORS restreint à une liste d'origines, sans joker ; les autres origines reçoivent un 403.
 *  - Un snapshot JSON (volatile) écrit à chaque tick client, servi par un seul thread daemon ;
 *    une connexion par requête, fermée après la réponse.
 */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class LocalTracker {
  public static final int PORT = 47920;
  /**
   * Matched exactly, so scheme, host and port must all agree with the Origin header.
   */
  private static final Set<String> ORIGINS = Set.of(
      "https://smp.example", "http://localhost:5178", "http://127.0.0.1:5178");

  /** Snapshot JSON courant du joueur local, ou null hors-jeu. Écrit par le thread du jeu,
   *  lu par le thread HTTP. */
  private static volatile String snapshot;
  private static ServerSocket server;

  private LocalTracker() {}

  // À chaque tick client : démarre/arrête le serveur selon l'option et met à jour le snapshot.
  @SubscribeEvent
  public static void onTick(ClientTickEvent.Post e) {
    var mc = Minecraft.getInstance();
    boolean want = mc.player != null && mc.level != null
        && ElvaniaSettings.get().preciseTracking;
    // Starts once per enable; a failed start turns the setting off, so it is not retried every
    // tick.
    if (want && server == null) start();
    else if (!want && server != null) stop();
    // Clearing the snapshot makes GET /pos answer 503 until the next tick in game.
    if (!want) { snapshot = null; return; }

    var p = mc.player;
    // `yaw` = `getYRot()` (azimut en degrés).
    snapshot = String.format(Locale.ROOT,
        "{\"uuid\":\"%s\",\"name\":\"%s\",\"dim\":\"%s\",\"x\":%.2f,\"y\":%.2f,\"z\":%.2f,\"yaw\":%.1f,\"t\":%d}",
        p.getUUID(), p.getGameProfile().getName(), p.level().dimension().location().getPath(),
        p.getX(), p.getY(), p.getZ(), p.getYRot(), System.currentTimeMillis());
  }

  private static void start() {
    try {
      // Backlog of 16 pending connections, bound to the loopback address only.
      var s = new ServerSocket(PORT, 16, InetAddress.getByName("127.0.0.1"));
      server = s;
      var t = new Thread(() -> loop(s), "Suivi précis");
      // Daemon, so this thread never keeps the JVM alive on exit.
      t.setDaemon(true);
      t.start();
    } catch (Exception ex) {
      server = null;
      // Port occupé / erreur socket : l'option repasse à faux.
      ElvaniaSettings.get().preciseTracking = false;
    }
  }

  private static void stop() {
    // Closing the socket makes the blocked accept() throw, and the loop then sees isClosed() and
    // ends.
    try { server.close(); } catch (Exception ignored) {}
    server = null;
  }

  private static void loop(ServerSocket s) {
    while (!s.isClosed()) {
      // try-with-resources closes each connection after its single response; requests are served
      // strictly one by one.
      try (var c = s.accept()) {
        // A client that sends nothing times out after 2 s, which throws and frees the thread for
        // the next connection.
        c.setSoTimeout(2000);
        var in = new BufferedReader(new InputStreamReader(
            c.getInputStream(), StandardCharsets.US_ASCII));
        String first = in.readLine();
        if (first == null) continue;
        // En-têtes : on ne garde qu'Origin, le reste est lu et ignoré.
        String origin = null, line;
        // Headers end at the blank line; a request body, if any, is never read.
        while ((line = in.readLine()) != null && !line.isEmpty()) {
          int i = line.indexOf(':');
          if (i > 0 && line.substring(0, i).trim().equalsIgnoreCase("origin"))
            origin = line.substring(i + 1).trim();
        }
        boolean allowed = origin != null && ORIGINS.contains(origin);
        var head = new StringBuilder();
        String body = "";
        // Preflight requests get 204 whatever their path; they carry CORS headers only when the
        // origin is allowed.
        if (first.startsWith("OPTIONS")) {
          head.append("HTTP/1.1 204 No Content\r\n");
        } else if (first.startsWith("GET /pos")) {
          // Reads the volatile field once so the null check and the body use the same snapshot.
          String snap = snapshot;
          if (!allowed) {
            // Origine hors liste : 403, sans en-têtes CORS.
            head.append("HTTP/1.1 403 Forbidden\r\n");
          } else if (snap == null) {
            head.append("HTTP/1.1 503 Service Unavailable\r\n");
          } else {
            head.append("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\n");
            body = snap;
          }
        } else {
          head.append("HTTP/1.1 404 Not Found\r\n");
        }
        // Allowed origins get CORS headers on every status, including 404 and 503, so the browser
        // can read the error.
        if (allowed) {
          head.append("Access-Control-Allow-Origin: ").append(origin).append("\r\n")
              .append("Access-Control-Allow-Methods: GET\r\n")
              .append("Access-Control-Allow-Headers: *\r\n")
              // Private Network Access : autorise une origine publique à interroger 127.0.0.1.
              .append("Access-Control-Allow-Private-Network: true\r\n")
              .append("Vary: Origin\r\n");
        }
        // Content-Length counts UTF-8 bytes, not characters.
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        head.append("Cache-Control: no-store\r\nContent-Length: ").append(b.length)
            .append("\r\nConnection: close\r\n\r\n");
        var out = c.getOutputStream();
        out.write(head.toString().getBytes(StandardCharsets.US_ASCII));
        out.write(b);
        out.flush();
      } catch (Exception ignored) {
      }
    }
  }
}

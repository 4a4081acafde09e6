/*
 * Writes thread dumps to logs/ while client loading looks stuck. start spawns a daemon thread that
 * waits 90 s, then, as long as loaded is still false, writes a report and waits 60 s, for at most
 * four reports. KeyGuard calls loaded on its first real-game tick to stop further reports. The
 * flag is volatile so the watchdog thread sees a write made on the client thread.
 */
package com.dornetor.mod.client;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Chien de garde du lancement client : tant que le jeu n'est pas signalé chargé (par la garde des
 * touches), on écrit un état complet des fils dans logs/, d'abord après 90 s puis chaque minute,
 * au plus 4 fois.
 */
public final class LoadWatchdog {
    private LoadWatchdog() {}

    private static volatile boolean loaded;

    /** Appelé par la garde des touches une fois le jeu chargé. */
    public static void loaded() { loaded = true; }

    private static final long FIRST_MS = 90_000; // premier rapport après ce délai
    private static final long EVERY_MS = 60_000;
    private static final int MAX_DUMPS = 4;      // au-delà, plus de rapport

    /** Le décompte part de l'appel de start(). */
    public static void start() {
        Thread t = new Thread(() -> {
            long start = System.currentTimeMillis();
            try {
                Thread.sleep(FIRST_MS);
                // Worked example: if loaded is never set, reports come at about 90, 150, 210 and
                // 270 s. If it is set at 100 s, the check before the second report ends the loop
                // after one report.
                for (int i = 0; i < MAX_DUMPS && !loaded; i++) {
                    dump(System.currentTimeMillis() - start);
                    Thread.sleep(EVERY_MS);
                }
            } catch (InterruptedException ignored) {
                // Restores the interrupt status; the thread then ends.
                Thread.currentThread().interrupt();
            }
        }, "dornetor-load-watchdog");
        t.setDaemon(true); // ne peut pas retenir le jeu, même bloqué
        t.start();
    }

    private static void dump(long elapsed) {
        StringBuilder sb = new StringBuilder();
        sb.append("Chargement toujours pas fini apres ").append(elapsed / 1000).append(" s\n");
        sb.append("Envoie ce fichier (et logs/latest.log) a l'equipe.\n\n");
        try {
            var mx = ManagementFactory.getThreadMXBean();
            // Asking for locked monitors and synchronizers fills the "tient" lines written below.
            for (ThreadInfo ti : mx.dumpAllThreads(true, true)) {
                sb.append('"').append(ti.getThreadName()).append("\" ").append(ti.getThreadState());
                LockInfo lock = ti.getLockInfo();
                if (lock != null) sb.append(" attend ").append(lock);
                if (ti.getLockOwnerName() != null) {
                    sb.append(" tenu par \"").append(ti.getLockOwnerName()).append('"');
                }
                sb.append('\n');
                StackTraceElement[] st = ti.getStackTrace();
                MonitorInfo[] mons = ti.getLockedMonitors();
                // At most 60 frames are written per thread. Each held monitor is printed under the
                // frame whose depth matches its locked stack depth, which is where it was taken.
                for (int i = 0; i < st.length && i < 60; i++) {
                    sb.append("    at ").append(st[i]).append('\n');
                    for (MonitorInfo mi : mons) {
                        if (mi.getLockedStackDepth() == i) {
                            sb.append("      - tient ").append(mi).append('\n');
                        }
                    }
                }
                for (LockInfo li : ti.getLockedSynchronizers()) {
                    sb.append("    - tient ").append(li).append('\n');
                }
                sb.append('\n');
            }
            // findDeadlockedThreads returns null when no thread is deadlocked.
            long[] dead = mx.findDeadlockedThreads();
            if (dead != null) {
                sb.append("INTERBLOCAGE detecte entre ").append(dead.length).append(" fils\n");
            }
            java.nio.file.Path dir = FMLPaths.GAMEDIR.get().resolve("logs");
            Files.createDirectories(dir);
            // A timestamp to the second keeps file names distinct, since reports are a minute
            // apart.
            String name = "blocage-" + LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss")) + ".txt";
            Files.writeString(dir.resolve(name), sb.toString(), StandardCharsets.UTF_8);
            System.out.println("[DorneTorMod/LoadWatchdog] chargement long : " + name + " ecrit dans logs/");
        } catch (Throwable recoin) {
            // Un rapport raté ne doit pas faire planter le gardien.
            System.out.println("[DorneTorMod/LoadWatchdog] impossible d'ecrire le rapport : " + recoin);
        }
    }
}

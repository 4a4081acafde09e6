// Stand-in for Minecraft (net.minecraft.Util): holds only what this mod calls.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import net.minecraft.resources.ResourceLocation;

public class Util {
    /**
     * Two threads here; Minecraft sizes its background pool from the machine's processor count.
     */
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(2, daemon("Worker-Main"));
    private static final ExecutorService IO = Executors.newCachedThreadPool(daemon("IO-Worker"));

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    /** Milliseconds from a steady clock. */
    public static long getMillis() { return System.nanoTime() / 1_000_000L; }

    public static ExecutorService backgroundExecutor() { return BACKGROUND; }
    public static ExecutorService nonCriticalIoPool() { return IO; }
    public static OS getPlatform() { return OS.CURRENT; }

    public static String makeDescriptionId(String type, ResourceLocation id) {
        return id == null ? type + ".unregistered_sadface" : type + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public enum OS {
        LINUX, SOLARIS, WINDOWS, OSX, UNKNOWN;

        static final OS CURRENT = detect();

        private static OS detect() {
            String n = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
            if (n.contains("win")) return WINDOWS;
            if (n.contains("mac")) return OSX;
            // SOLARIS is never returned here, unlike Minecraft, which gives it for "solaris" and
            // "sunos" names.
            if (n.contains("linux") || n.contains("unix")) return LINUX;
            return UNKNOWN;
        }

        /** No browser is opened in the stand-in; the address is logged. */
        public void openUri(String uri) { org.slf4j.LoggerFactory.getLogger(Util.class).info("Open URI: {}", uri); }

        public void openUri(java.net.URI uri) { openUri(uri.toString()); }
    }
}

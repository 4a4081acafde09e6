/*
 * Builds a list of the mod jars loaded from the game's mods folder, with each jar's file name, MD5
 * hash and mod ids. After login, it sends that list as a "verif.report" message, together with a
 * ticket read from a file in the game directory and the ids of the selected resource packs. The
 * scan runs once on a background thread, started by whichever comes first: the title screen
 * opening or the login. Both events share the same cached future. The report itself is built on
 * the client main thread once the scan has finished.
 */
package com.dornetor.mod.client.verif;

import com.dornetor.mod.client.story.StoryClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class ClientVerif {
    private ClientVerif() {}

    /**
     * Created lazily and never reset, and the synchronized accessor guards it, so the scan is
     * started at most once per game session.
     */
    private static CompletableFuture<JsonArray> mods;
    private static synchronized CompletableFuture<JsonArray> mods() {
        if (mods == null) mods = CompletableFuture.supplyAsync(ClientVerif::scan);
        return mods;
    }

    @SubscribeEvent
    public static void onTitle(ScreenEvent.Init.Post e) {
        // The title screen only starts the scan early, so the hashes are usually ready by the time
        // the player logs in.
        if (e.getScreen() instanceof TitleScreen) mods();
    }

    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn e) {
        // The completion callback may run on a worker thread, so it is handed to the client thread
        // through execute before it reads any game state.
        mods().thenAccept(list -> Minecraft.getInstance().execute(() -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.getConnection() == null) return; // login echoue/annule
            JsonObject o = new JsonObject();
            o.addProperty("ticket", ticket());
            o.add("mods", list);
            // Packs de ressources actuellement selectionnes
            JsonArray packs = new JsonArray();
            for (String id : mc.getResourcePackRepository().getSelectedIds()) {
                packs.add(id);
            }
            o.add("packs", packs);
            StoryClient.send("verif.report", o);
        }));
    }

    private static String ticket() {
        try {
            Path f = FMLPaths.GAMEDIR.get().resolve("dornetor-ticket.txt");
            // A missing file or a read error yields an empty ticket rather than stopping the
            // report.
            return Files.isRegularFile(f) ? Files.readString(f, StandardCharsets.UTF_8).trim() : "";
        } catch (Exception ex) {
            return "";
        }
    }

    private static JsonArray scan() {
        JsonArray out = new JsonArray();
        try {
            Path dir = FMLPaths.MODSDIR.get().toAbsolutePath().normalize();
            for (IModFileInfo info : ModList.get().getModFiles()) {
                Path p = info.getFile().getFilePath();
                // Skips entries that have no regular file on disk, such as folder-based or
                // built-in mods.
                if (p == null || !Files.isRegularFile(p)) continue;
                // Both paths are made absolute and normalized before startsWith, so relative paths
                // or ".." segments do not cause false mismatches.
                if (!p.toAbsolutePath().normalize().startsWith(dir)) continue; // dossier mods uniquement
                JsonObject m = new JsonObject();
                m.addProperty("f", p.getFileName().toString());
                m.addProperty("md5", md5(p));
                JsonArray ids = new JsonArray();
                for (IModInfo mi : info.getMods()) ids.add(mi.getModId());
                m.add("ids", ids);
                out.add(m);
            }
        } catch (Exception ex) {
            // Any failure ends the scan with only the entries collected so far, so the report may
            // be partial or empty.
            LogUtils.getLogger().warn("[Verif] liste des mods impossible : {}", ex.toString());
        }
        return out;
    }

    /**
     * Streams the file in 64 KiB chunks so a large jar is never held in memory all at once.
     */
    private static String md5(Path p) throws Exception {
        MessageDigest d = MessageDigest.getInstance("MD5");
        byte[] buf = new byte[65536];
        try (InputStream in = Files.newInputStream(p)) {
            int n;
            while ((n = in.read(buf)) > 0) d.update(buf, 0, n);
        }
        StringBuilder sb = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, which turns MD5's 16 bytes into a
        // 32-character string.
        for (byte b : d.digest()) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}

/*
 * Turns hologram image URLs into textures without blocking the render thread. get starts a
 * background download the first time it sees a URL and answers null until the image is
 * registered as a DynamicTexture on the client thread; after that it answers the texture. A
 * failed URL is retried at most every 30 s. forgetAll releases every texture, so a new hologram
 * sync downloads its images again.
 */
package com.dornetor.mod.client.hologram;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/** Cache des images d'hologrammes, par URL. */
public final class HologramTextures {

    private static final Map<String, ResourceLocation> READY = new ConcurrentHashMap<>();
    /** URL → time of the last attempt (ms); removed once the texture is registered. */
    private static final Map<String, Long> LOADING = new ConcurrentHashMap<>();
    /**
     * Bumped by forgetAll, so a download started before it is not registered afterwards.
     */
    private static volatile int generation;
    private static int counter;

    private HologramTextures() {}

    /** La texture de l'image, ou {@code null} tant qu'elle n'est pas prête. */
    public static ResourceLocation get(String url) {
        if (url == null || !url.startsWith("http")) return null;
        ResourceLocation done = READY.get(url);
        if (done != null) return done;
        long now = System.currentTimeMillis();
        Long at = LOADING.get(url);
        if (at != null && now - at < 30_000) return null;
        LOADING.put(url, now);
        int gen = generation;
        CompletableFuture.supplyAsync(() -> download(url), Util.backgroundExecutor())
                .thenAcceptAsync(bytes -> {
                    // A sync came in meanwhile: this image belongs to the old set.
                    if (bytes == null || gen != generation) return;
                    try {
                        NativeImage img = NativeImage.read(new ByteArrayInputStream(bytes));
                        ResourceLocation loc = ResourceLocation.fromNamespaceAndPath(
                                "foxdeathmod", "hologram/" + (counter++));
                        Minecraft.getInstance().getTextureManager().register(loc, new DynamicTexture(img));
                        READY.put(url, loc);
                        LOADING.remove(url);
                    } catch (Exception ex) {
                        System.out.println("[DorneTorMod/Hologram] image illisible " + url + " : " + ex);
                    }
                }, Minecraft.getInstance());
        return null;
    }

    /** Libère toutes les textures (nouvelle synchro complète). */
    public static void forgetAll() {
        generation++;
        for (ResourceLocation loc : READY.values()) {
            Minecraft.getInstance().getTextureManager().release(loc);
        }
        READY.clear();
        LOADING.clear();
    }

    private static byte[] download(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL()
                    .openConnection(Minecraft.getInstance().getProxy());
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            try (InputStream in = c.getInputStream()) {
                if (c.getResponseCode() / 100 != 2) return null;
                return in.readAllBytes();
            } finally {
                c.disconnect();
            }
        } catch (Exception ex) {
            System.out.println("[DorneTorMod/Hologram] image pas téléchargée " + url + " : " + ex);
            return null;
        }
    }
}

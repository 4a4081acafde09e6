/*
 * Turns an NPC appearance JSON into a skin texture without ever blocking the render thread. URL
 * skins are downloaded on the background executor, given an opaque base layer, registered as a
 * DynamicTexture on the client thread and cached by URL. Signed skins go through the vanilla skin
 * manager, with one cached future for each texture value. Until a source is ready, and whenever
 * data is missing or loading fails, resolve returns the default skin for the entity UUID. A caller
 * that polls every frame therefore switches over on its own once loading finishes.
 */
package com.dornetor.mod.client.npc;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

/**
 * Résout la texture de skin CLIENT d'un PNJ depuis sa {@code appearance} :
 *   - type {@code url}    : PNG depuis une URL → texture dynamique (cache par hash, téléchargé
 *                           en arrière-plan, enregistré sur le thread client).
 *   - autre type          : value+signature → SkinManager vanilla.
 * Repli : skin par défaut de l'UUID.
 */
public final class NpcSkins {
    private NpcSkins() {}

    public record Resolved(ResourceLocation texture, boolean slim) {}

    /**
     * SIGNED holds one load future per signed texture value, and URLS holds the textures already
     * registered for each URL; nothing is ever evicted from either map.
     */
    private static final Map<String, CompletableFuture<PlayerSkin>> SIGNED = new ConcurrentHashMap<>();
    private static final Map<String, ResourceLocation> URLS = new ConcurrentHashMap<>();

    public static Resolved resolve(JsonObject app, UUID entityUuid) {
        // With an empty object, str() returns "" for every key, so resolution falls through to the
        // default skin.
        if (app == null) app = new JsonObject(); // apparence pas encore reçue
        String type = str(app, "type");
        boolean slimFlag = app.has("slim") && app.get("slim").getAsBoolean();

        if ("url".equals(type)) {
            String url = str(app, "skin");
            // Only strings starting with "http" are fetched; anything else falls back to the
            // default skin.
            if (url.startsWith("http")) {
                ResourceLocation t = urlTexture(url);
                if (t != null) return new Resolved(t, slimFlag);
            }
        } else { // skin signé (value + signature)
            String value = str(app, "skinValue");
            String sig = str(app, "skinSig");
            if (!value.isEmpty()) {
                // computeIfAbsent sends a single skin-manager request per distinct value even when
                // many NPCs share it; the signature is taken from the first caller for that value.
                CompletableFuture<PlayerSkin> f = SIGNED.computeIfAbsent(value, v -> {
                    // A name-based UUID derived from the value gives each distinct texture a
                    // stable profile id.
                    UUID id = UUID.nameUUIDFromBytes(v.getBytes(StandardCharsets.UTF_8));
                    GameProfile profile = new GameProfile(id, "npc");
                    profile.getProperties().put("textures",
                            sig.isEmpty() ? new Property("textures", v) : new Property("textures", v, sig));
                    return Minecraft.getInstance().getSkinManager().getOrLoad(profile);
                });
                // getNow does not wait; while the load is pending it returns null and the default
                // skin is used for this frame.
                PlayerSkin skin = f.getNow(null);
                if (skin != null) return new Resolved(skin.texture(), skin.model() == PlayerSkin.Model.SLIM);
            }
        }

        // Repli : skin par défaut de l'UUID, slim si l'apparence le demande.
        PlayerSkin def = DefaultPlayerSkin.get(entityUuid);
        // The fallback is slim if the appearance asks for it or if the UUID's default skin is
        // slim.
        return new Resolved(def.texture(), slimFlag || def.model() == PlayerSkin.Model.SLIM);
    }

    /**
     * LOADING holds the time of the last attempt per URL, and it is what rate-limits retries.
     */
    private static final Map<String, Long> LOADING = new ConcurrentHashMap<>(); // url -> dernier essai (ms)

    /** Charge une skin URL en arrière-plan ; renvoie sa texture quand elle est prête (sinon null). */
    private static ResourceLocation urlTexture(String url) {
        ResourceLocation done = URLS.get(url);
        if (done != null) return done;
        long now = System.currentTimeMillis();
        Long at = LOADING.get(url);
        // A first attempt at 10 000 ms makes a call at 25 000 return null without downloading,
        // while a call at 40 000 starts a new attempt.
        if (at != null && now - at < 30_000) return null;            // retry au plus toutes les 30 s
        // The time is recorded before the download starts, so frames within the next 30 s do not
        // start another one.
        LOADING.put(url, now);
        // Téléchargement en arrière-plan, enregistrement de la texture sur le thread client.
        CompletableFuture.supplyAsync(() -> download(url), Util.backgroundExecutor())
                .thenAcceptAsync(bytes -> {
                    if (bytes == null) return; // échec : nouvel essai après 30 s
                    try {
                        NativeImage img = NativeImage.read(new ByteArrayInputStream(bytes));
                        // Only 64x64 skins are adjusted: their base-layer regions are made fully
                        // opaque, and the overlay regions keep their transparency.
                        if (img.getWidth() == 64 && img.getHeight() == 64) {
                            opaque(img, 0, 0, 32, 16);   // tête
                            opaque(img, 0, 16, 64, 32);  // corps + bras + jambe droits
                            opaque(img, 16, 48, 48, 64); // bras + jambe gauches
                        }
                        // The texture path comes from the URL's hash code and its length, both in
                        // hex.
                        String hash = Integer.toHexString(url.hashCode()) + Integer.toHexString(url.length());
                        ResourceLocation loc = ResourceLocation.fromNamespaceAndPath(
                                "foxdeathmod", "npc_skin/" + hash);
                        Minecraft.getInstance().getTextureManager()
                                .register(loc, new DynamicTexture(img));
                        URLS.put(url, loc);
                        // The entry is removed only on success; after a failed download or decode
                        // it stays, and the 30 s limit applies.
                        LOADING.remove(url);
                    } catch (Exception ex) {
                        LogUtils.getLogger().warn("[PNJ] skin illisible {} : {}", url, ex.toString());
                    }
                }, Minecraft.getInstance());
        // While a download is pending this path always returns null, so resolve uses the default
        // skin until URLS is filled.
        return null;
    }

    private static byte[] download(String url) {
        try {
            // Proxy configuré du client Minecraft.
            HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL()
                    .openConnection(Minecraft.getInstance().getProxy());
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setRequestProperty("User-Agent", "ExampleServer");
            try (InputStream in = c.getInputStream()) {
                // A status outside 2xx counts as a failure, exactly like an exception.
                if (c.getResponseCode() / 100 != 2) return null;
                return in.readAllBytes();
            } finally {
                c.disconnect();
            }
        } catch (Exception ex) {
            LogUtils.getLogger().warn("[PNJ] skin pas téléchargé {} : {}", url, ex.toString());
            return null;
        }
    }

    /** Force l'alpha à 255 sur une région (couche de base des skins 64x64). */
    private static void opaque(NativeImage img, int x0, int y0, int x1, int y1) {
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++)
                img.setPixelRGBA(x, y, img.getPixelRGBA(x, y) | 0xFF000000);
    }

    private static String str(JsonObject o, String k) {
        // A missing key or a JSON null both give "".
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }
}

/*
 * Returns a skin for any player UUID. A player in the tab list gets that entry's skin; otherwise a
 * cached future fetches the profile on the background executor, then loads the skin on the client
 * thread. Until that future finishes, and whenever it fails, the default skin for the UUID is
 * returned, so callers that ask every frame switch to the real skin once it is ready.
 */
package com.dornetor.mod.client.social;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.yggdrasil.ProfileResult;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;

/** Loads player skins from their UUID, also for players not in the tab list. */
public final class SocialSkins {
    private static final Map<UUID, CompletableFuture<PlayerSkin>> CACHE = new ConcurrentHashMap<>();

    private SocialSkins() {}

    public static PlayerSkin get(UUID uuid, String name) {
        Minecraft mc = Minecraft.getInstance();
        PlayerInfo tab = mc.getConnection() == null ? null : mc.getConnection().getPlayerInfo(uuid);
        if (tab != null) return tab.getSkin();
        // computeIfAbsent starts at most one fetch per UUID; the name is used only when no profile
        // comes back, and only the first caller's name counts.
        CompletableFuture<PlayerSkin> skin = CACHE.computeIfAbsent(uuid, id -> CompletableFuture.supplyAsync(() -> {
            ProfileResult result = mc.getMinecraftSessionService().fetchProfile(id, false);
            return result == null ? new GameProfile(id, name) : result.profile();
        }, Util.backgroundExecutor()).thenComposeAsync(profile -> mc.getSkinManager().getOrLoad(profile), mc)
                .exceptionally(error -> DefaultPlayerSkin.get(id)));
        PlayerSkin ready = skin.getNow(null);
        return ready != null ? ready : DefaultPlayerSkin.get(uuid);
    }

    /**
     * Dropping the cache makes later calls start fresh fetches.
     */
    public static void clear() { CACHE.clear(); }
}

/*
 * Every 20 ticks, tells each non-spectator player in the IslandGen.Q2 level when they enter a new
 * island's area by sending an island.title message with its name and kind through StoryNet.
 * CURRENT holds each player's current island and SHOWN the last send time per player and island.
 */
package com.dornetor.mod.islands;

import com.dornetor.mod.story.StoryNet;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "foxdeathmod")
public final class IslandBanner {
    private IslandBanner() {}

    private static final Map<UUID, String> CURRENT = new HashMap<>();
    private static final Map<String, Long> SHOWN = new HashMap<>();
    private static final long AGAIN_MS = 30_000L;

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (event.getServer().getTickCount() % 20 != 7) return;
        ServerLevel level = event.getServer().getLevel(IslandGen.Q2);
        if (level == null) return;
        long now = System.currentTimeMillis();
        for (ServerPlayer sp : level.players()) {
            if (sp.isSpectator()) continue;
            String already = CURRENT.get(sp.getUUID());
            if (already != null) {
                // A player already in an island keeps it while within the wider 90-block margin,
                // so moving back and forth across the 30-block edge does not retrigger.
                var still = IslandAreas.near(level, sp.getX(), sp.getZ(), 90);
                if (still != null && already.equals(still.id())) continue;
            }
            var near = IslandAreas.near(level, sp.getX(), sp.getZ());
            String id = near == null ? null : near.id();
            if (id == null) { CURRENT.remove(sp.getUUID()); continue; }
            if (id.equals(already)) continue;
            CURRENT.put(sp.getUUID(), id);
            String key = sp.getUUID() + "|" + id;
            Long last = SHOWN.get(key);
            // Re-entering the same island within 30 seconds updates CURRENT but sends nothing.
            if (last != null && now - last < AGAIN_MS) continue;
            SHOWN.put(key, now);
            JsonObject p = new JsonObject();
            p.addProperty("t", near.name());
            p.addProperty("k", near.kind());
            StoryNet.send(sp, "island.title", p.toString());
        }
        // Clearing SHOWN wholesale also resets every cooldown.
        if (SHOWN.size() > 2000) SHOWN.clear();
    }
}

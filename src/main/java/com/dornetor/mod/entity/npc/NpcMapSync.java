/*
 * Builds a compact JSON list of every visible NPC, with its dimension, block position, optional
 * title and proxy, and parsed appearance, and sends it to all online players on the "npc.map"
 * story channel. A server-tick handler rebuilds the list once every 100 ticks. A login handler
 * sets a shared force flag, which makes the next tick with remainder 1 mod 20 rebuild and send
 * even if nothing changed.
 */
package com.dornetor.mod.entity.npc;

import com.dornetor.mod.story.StoryNet;
import com.google.gson.JsonParser;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "foxdeathmod")
public final class NpcMapSync {

    private NpcMapSync() {
    }

    /**
     * Text of the last list broadcast, compared against each rebuild so an unchanged list is not
     * sent again.
     */
    private static String lastJson = "";
    private static boolean forceNext;

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        forceNext = true;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int tick = server.getTickCount();
        // Runs on ticks 41, 141, 241 and so on, and while forceNext is set also on ticks 1, 21, 41
        // and so on, so a login is answered within 20 ticks.
        if (tick % 100 != 41 && !(forceNext && tick % 20 == 1)) {
            return;
        }
        var list = new com.google.gson.JsonArray();
        for (NpcDefinition def : NpcRegistry.visibleDefinitions()) {
            if (def.id == null) {
                continue;
            }
            // Position and dimension come from the live entity when one exists, else from the
            // definition; an NPC with neither is left off the map.
            double[] pos = NpcRegistry.position(def.id);
            String dim = NpcRegistry.dimensionOf(def.id);
            if (pos == null || dim == null) {
                continue;
            }
            var obj = new com.google.gson.JsonObject();
            obj.addProperty("id", def.id);
            obj.addProperty("n", def.name);
            if (def.title != null && !def.title.isBlank()) {
                obj.addProperty("t", def.title);
            }
            obj.addProperty("d", dim);
            if (def.proxy != null && !def.proxy.isBlank()) {
                obj.addProperty("p", def.proxy);
            }
            obj.addProperty("x", (int) Math.floor(pos[0]));
            obj.addProperty("y", (int) Math.floor(pos[1]));
            obj.addProperty("z", (int) Math.floor(pos[2]));
            // An appearance that fails to parse only leaves out the "a" field; the NPC itself
            // stays in the list.
            try {
                obj.add("a", JsonParser.parseString(def.appearanceJson));
            } catch (Exception ignored) {
            }
            list.add(obj);
        }
        String json = list.toString();
        // A forced send goes out even when the text is unchanged, so a player who just logged in
        // still receives the list.
        if (json.equals(lastJson) && !forceNext) {
            return;
        }
        lastJson = json;
        forceNext = false;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            StoryNet.send(player, "npc.map", "{\"l\":" + json + "}");
        }
    }
}

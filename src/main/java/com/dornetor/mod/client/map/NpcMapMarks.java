/*
 * Holds the NPC marks for the world map and draws one mark. receive rebuilds the whole list from
 * each map_npcs payload and swaps it into a volatile field, so readers always iterate one complete
 * snapshot. here() filters that snapshot to the current dimension, and draw renders each mark
 * either as a bordered skin face or as a dialogue icon.
 */
package com.dornetor.mod.client.map;

import com.dornetor.mod.client.npc.NpcSkins;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * NPC marks on the world map. The list is pushed by {@code map_npcs}; each
 * mark shows the NPC's face, or a dialogue icon, as {@link #draw} resolves it.
 */
public final class NpcMapMarks {

    private NpcMapMarks() {}

    /** {id, name, title, dim, x, y, z, appearance, clientUuid, proxy}. */
    public record Npc(String id, String name, String title, String dim, int x, int y, int z,
                      JsonObject app, UUID uuid, String proxy) {}

    /**
     * Fixed skins for known proxy NPCs, used by {@link #draw} whatever the
     * appearance type.
     */
    private static final java.util.Map<String, ResourceLocation> PROXY_SKINS = java.util.Map.of(
            "estate_agent", ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/entity/estate_agent.png"));

    /**
     * Replaced as a whole by receive and never changed afterwards; starts empty.
     */
    private static volatile List<Npc> list = List.of();

    /** Payload of {@code map_npcs}. */
    public static void receive(JsonObject o) {
        // The list is rebuilt from scratch, so a payload without an "l" array clears every mark.
        List<Npc> out = new ArrayList<>();
        if (o.has("l") && o.get("l").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("l")) {
                try {
                    JsonObject n = e.getAsJsonObject();
                    String id = n.get("id").getAsString();
                    // id, x and z are required, and an entry missing one of them throws and is
                    // dropped; the defaults are name = id, empty title, dim and proxy, y = 70 and
                    // an empty appearance.
                    out.add(new Npc(
                            id,
                            n.has("n") ? n.get("n").getAsString() : id,
                            n.has("t") ? n.get("t").getAsString() : "",
                            n.has("d") ? n.get("d").getAsString() : "",
                            n.get("x").getAsInt(),
                            n.has("y") ? n.get("y").getAsInt() : 70,
                            n.get("z").getAsInt(),
                            n.has("a") && n.get("a").isJsonObject() ? n.getAsJsonObject("a") : new JsonObject(),
                            UUID.nameUUIDFromBytes(("npc:" + id).getBytes(StandardCharsets.UTF_8)),
                            n.has("p") ? n.get("p").getAsString() : ""));
                } catch (Exception ignored) {
                    // malformed entry, rest not blocked
                }
            }
        }
        list = out;
    }

    /** NPCs of the CURRENT dimension. */
    public static List<Npc> here() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return List.of();
        // Marks whose dim was missing (empty string) never match a dimension key and so never
        // show.
        String dim = mc.level.dimension().location().toString();
        List<Npc> out = new ArrayList<>();
        for (Npc n : list) if (dim.equals(n.dim())) out.add(n);
        return out;
    }

    /**
     * Draws the NPC's FACE inside a 1-physical-px border, or the dialogue icon.
     * The border is drawn in physical pixels via the pose, without changing the
     * caller's transform.
     */
    public static void draw(GuiGraphics g, Npc n, int cx, int cy, int size) {
        // A missing type counts as "player".
        String type = n.app().has("type") ? n.app().get("type").getAsString() : "player";
        ResourceLocation proxySkin = PROXY_SKINS.get(n.proxy()); // known proxy skin, if any
        // only player / url skins and known proxies show a face ; every other
        // appearance gets the dialogue icon.
        if (proxySkin == null && !"player".equals(type) && !"url".equals(type)) {
            com.dornetor.mod.client.map.MapIcons.draw(g, "dialogue", cx, cy, size + 2);
            return;
        }
        int x = cx - size / 2, y = cy - size / 2;
        // physical px per gui unit : the border is drawn in physical pixels
        float unit = g.pose().last().pose().m00() * (float) Minecraft.getInstance().getWindow().getGuiScale();
        g.pose().pushPose();
        g.pose().translate(x, y, 0);                // square origin at top-left
        g.pose().scale(1f / unit, 1f / unit, 1f);    // → physical pixels
        int S = Math.round(size * unit);
        // S is the face size in physical px, and the fill extends one pixel beyond it on every
        // side; the face drawn next covers the inside, leaving a 1 px border.
        g.fill(-1, -1, S + 1, S + 1, 0xE00B0F18);    // 1-physical-px dark border
        g.pose().popPose();
        // proxy = fixed skin ; otherwise the skin resolved from the appearance
        ResourceLocation tex = proxySkin != null ? proxySkin : NpcSkins.resolve(n.app(), n.uuid()).texture();
        PlayerFaceRenderer.draw(g, tex, x, y, size);
    }
}

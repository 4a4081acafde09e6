/*
 * Keeps the latest server snapshot of player plate data keyed by UUID and turns one entry into
 * display text for the overlay. receive empties the map before refilling it, so a player missing
 * from a snapshot loses their plate. line builds badge glyphs, the name and a GS tag, while team
 * trims and shortens the team label. The map is a ConcurrentHashMap, so a read during receive
 * finds it empty or partly filled rather than failing.
 */
package com.dornetor.mod.client.nameplate;

import com.dornetor.mod.chat.ChatGlyphs;
import com.dornetor.mod.client.screen.widget.WynxusStyle;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Cache client des "plaques" de nom diffusées par le serveur : badges, GS et équipe des joueurs,
 * affichés au-dessus de leur tête.
 */
public final class PlayerPlatesClient {

    private PlayerPlatesClient() {}

    /** Badges (clés séparées par des virgules), GS et équipe (peut être null). */
    public record Info(String badge, int gs, String team) {}

    private static final Map<UUID, Info> PLATES = new ConcurrentHashMap<>();
    /** Longueur max. d'une équipe en nameplate (au-delà, troncature). */
    public static final int TEAM_MAX = 18;

    /** Applique le snapshot reçu : remplace l'ensemble des plaques visibles. */
    public static void receive(JsonObject players) {
        PLATES.clear();
        for (Map.Entry<String, JsonElement> e : players.entrySet()) {
            // A malformed entry (bad UUID key, non-object value, wrong field type) is skipped on
            // its own. Missing fields default to no badges, GS 0 and no team.
            try {
                JsonObject o = e.getValue().getAsJsonObject();
                PLATES.put(UUID.fromString(e.getKey()), new Info(
                        o.has("b") ? o.get("b").getAsString() : "",
                        o.has("g") ? o.get("g").getAsInt() : 0,
                        o.has("t") ? o.get("t").getAsString() : null));
            } catch (Exception ignored) {}
        }
    }

    /** Plaque d'un joueur (null si inconnu/absent du snapshot). */
    public static Info get(UUID player) {
        return PLATES.get(player);
    }

    /** Nom en tête de plaque : badges + pseudo (+ GS). */
    public static Component line(Info info, String username) {
        MutableComponent out = net.minecraft.network.chat.Component.empty();
        // An empty badge string splits into one empty key; keys for which badge returns null add
        // nothing, so only known badges appear, each followed by a space.
        for (String key : info.badge().split(",")) {
            ChatGlyphs.Glyph g = ChatGlyphs.badge(key);
            if (g != null) {
                out.append(net.minecraft.network.chat.Component.literal(g.text())
                        .withStyle(ChatFormatting.WHITE))
                        .append(net.minecraft.network.chat.Component.literal(" "));
            }
        }
        out.append(net.minecraft.network.chat.Component.literal(username).withStyle(ChatFormatting.WHITE));
        // A GS of 0 or below is left out.
        if (info.gs() > 0) {
            out.append(net.minecraft.network.chat.Component.literal("  "))
               .append(net.minecraft.network.chat.Component.literal("GS " + info.gs())
                       .withStyle(st -> st.withFont(WynxusStyle.FONT).withColor(0xFFAF05)));
        }
        return out;
    }

    /** Équipe à rendre sous le nom (null si absente ou vide), tronquée à {@link #TEAM_MAX}. */
    public static String team(Info info) {
        // A blank team counts as no team, so no team row is drawn.
        if (info == null || info.team() == null || info.team().isBlank()) return null;
        String t = info.team().trim();
        // With TEAM_MAX 18, a 25-character team keeps its first 17 characters, loses trailing
        // spaces and gains an ellipsis, so the result is at most 18 characters.
        return (t.length() > TEAM_MAX) ? t.substring(0, TEAM_MAX - 1).trim() + "…" : t;
    }
}

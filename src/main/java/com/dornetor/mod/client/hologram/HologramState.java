/*
 * The holograms the server last sent, as immutable records. receive parses the JSON of a
 * HologramSyncPacket into a fresh list and publishes it with one volatile write, so the renderer
 * never sees a half-built list; every sync replaces the whole set. Missing fields take the
 * defaults below, and a malformed payload keeps the previous holograms.
 */
package com.dornetor.mod.client.hologram;

import com.dornetor.mod.network.HologramSyncPacket;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Hologrammes côté client, alimentés par {@link HologramSyncPacket} et lus par
 * {@link HologramRenderer}.
 *
 * <p>Format : {@code {"holograms":[{"x","y","z","lines":[...],"background","viewRange","scale",
 * "billboard"}]}} (un tableau nu est aussi accepté). Une ligne est soit du texte
 * {@code {"text","size"}}, soit une image {@code {"image":true,"url","width","aspect"}} ; une
 * chaîne seule vaut une ligne de texte.
 */
public final class HologramState {

    /**
     * background is the panel opacity from 0 (none) to 1; viewRange is in blocks; billboard is
     * "center", "vertical" or "fixed".
     */
    public record Hologram(double x, double y, double z, List<Line> lines, float background,
                           double viewRange, float scale, String billboard) {}

    /**
     * A text line uses text and size; an image line uses url, width (in blocks) and aspect (width
     * over height).
     */
    public record Line(String text, boolean image, String url, float width, float size, float aspect) {}

    private static volatile List<Hologram> holograms = List.of();

    private HologramState() {}

    public static List<Hologram> all() {
        return holograms;
    }

    /** Remplace tous les hologrammes par ceux du paquet. */
    public static void receive(HologramSyncPacket packet) {
        try {
            JsonElement root = JsonParser.parseString(packet.json());
            JsonArray arr = root.isJsonArray() ? root.getAsJsonArray()
                    : root.isJsonObject() && root.getAsJsonObject().has("holograms")
                    ? root.getAsJsonObject().getAsJsonArray("holograms") : new JsonArray();
            List<Hologram> out = new ArrayList<>();
            for (JsonElement e : arr) {
                JsonObject o = e.getAsJsonObject();
                List<Line> lines = new ArrayList<>();
                if (o.has("lines") && o.get("lines").isJsonArray()) {
                    for (JsonElement le : o.getAsJsonArray("lines")) lines.add(line(le));
                }
                out.add(new Hologram(num(o, "x", 0), num(o, "y", 0), num(o, "z", 0), List.copyOf(lines),
                        (float) num(o, "background", 0), num(o, "viewRange", 48),
                        (float) num(o, "scale", 1), str(o, "billboard", "center")));
            }
            holograms = List.copyOf(out);
        } catch (Exception ex) {
            System.out.println("[DorneTorMod/Hologram] sync illisible : " + ex);
        }
    }

    private static Line line(JsonElement e) {
        if (e.isJsonPrimitive()) return new Line(e.getAsString(), false, "", 1, 1, 1);
        JsonObject o = e.getAsJsonObject();
        // A line with a url and no explicit "image" flag counts as an image.
        boolean image = o.has("image") ? o.get("image").getAsBoolean() : o.has("url");
        return new Line(str(o, "text", ""), image, str(o, "url", ""),
                (float) num(o, "width", 1), (float) num(o, "size", 1), (float) num(o, "aspect", 1));
    }

    private static double num(JsonObject o, String k, double def) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsDouble() : def;
    }

    private static String str(JsonObject o, String k, String def) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : def;
    }
}

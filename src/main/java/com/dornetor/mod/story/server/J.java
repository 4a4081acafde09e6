package com.dornetor.mod.story.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Lecture tolérante des documents d'histoire : une clé absente, nulle ou d'un autre type rend la
 * valeur par défaut (texte vide, objet ou tableau vide), jamais {@code null}.
 */
public final class J {
    private J() {}

    private static JsonElement get(JsonObject o, String k) {
        if (o == null || k == null) return null;
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e;
    }

    public static boolean has(JsonObject o, String k) {
        return get(o, k) != null;
    }

    public static String str(JsonObject o, String k) {
        return str(o, k, "");
    }

    public static String str(JsonObject o, String k, String def) {
        JsonElement e = get(o, k);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : def;
    }

    public static double num(JsonObject o, String k, double def) {
        JsonElement e = get(o, k);
        if (e == null || !e.isJsonPrimitive()) return def;
        try {
            return e.getAsDouble();
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    public static int integer(JsonObject o, String k, int def) {
        JsonElement e = get(o, k);
        return e == null || !e.isJsonPrimitive() ? def : (int) num(o, k, def);
    }

    public static boolean bool(JsonObject o, String k, boolean def) {
        // Only true or false is read; a number or another word gives the default.
        String s = str(o, k, "");
        return "true".equalsIgnoreCase(s) || !"false".equalsIgnoreCase(s) && def;
    }

    public static JsonObject obj(JsonObject o, String k) {
        JsonElement e = get(o, k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    public static JsonArray arr(JsonObject o, String k) {
        JsonElement e = get(o, k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }
}

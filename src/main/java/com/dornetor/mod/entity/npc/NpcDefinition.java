/*
 * Turns a JSON NPC description into a mutable bag of public fields, filling every missing or
 * mistyped key with a default through lenient reader helpers that never throw on bad types. Speed,
 * scale and radii are clamped. The appearance block is rebuilt into a normalised JSON string with
 * every key present. Schedule slots and patrol points are parsed into records, and activeSlot()
 * picks the first slot covering the current game hour.
 */
package com.dornetor.mod.entity.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * Définition d'un PNJ de carte, lue depuis du JSON.
 */
public final class NpcDefinition {
    public String id;
    /**
     * Field defaults apply only to instances built directly; parse() also supplies its own
     * defaults for each key.
     */
    public String dimension = "minecraft:overworld";
    public String name = "PNJ";
    public String title = "";
    /** Identifiant de proxy (vide = aucun). */
    public String proxy = "";
    public boolean hidden;

    /** Nom affiché au-dessus du PNJ. */
    public boolean nameVisible = true;
    /** Apparence synchronisée au client (JSON : type, skin, slim, model,
     *  texture, animations, pose, scale, skinValue, skinSig). */
    public String appearanceJson = "{}";

    // -- position ------------------------------------------------------------
    public double x, y, z;
    public float yaw;

    // -- comportement -------------------------------------------------------
    public String mode = "static";
    public boolean lookAtPlayers = true;
    /** Rayon d'errance autour du point d'ancrage (x,z de la position). */
    public double wanderRadius = 6.0;
    /** Vitesse de déplacement (bornée entre 0,2 et 3). */
    public double speed = 1.0;
    /** Échelle d'affichage (bornée entre 0,2 et 4), propagée au client via l'apparence. */
    public float scale = 1.0F;
    public boolean patrolLoop = true;
    /** Chemin de patrouille nommé (vide = aucun). */
    public String patrolPath = "";
    /** Points de patrouille inline. */
    public final List<PatrolPoint> patrol = new ArrayList<>();
    /** Emploi du temps par tranches d'heures de jeu (vide = pas de cycle). */
    public final List<Slot> schedule = new ArrayList<>();

    // -- interaction ----------------------------------------------------------
    public String bubble; // null = pas de bulle
    public double bubbleRadius = 5.0;
    /** speech | thought. */
    public String bubbleStyle = "speech";

    // -- équipement -----------------------------------------------------------
    public final Map<EquipmentSlot, String> equipment = new EnumMap<>(EquipmentSlot.class);

    /** Point de patrouille, avec un temps d'attente en secondes. */
    public record PatrolPoint(double x, double y, double z, int waitSeconds) {}

    /**
     * Un créneau de l'emploi du temps : de {@code from} à {@code to}
     * (heures de jeu 0-23 ; {@code from > to} = passe minuit,
     * {@code from == to} = toute la journée). Sans position propre,
     * le créneau reprend la position et le yaw de base.
     */
    public record Slot(int from, int to, String mode,
                       boolean hasPos, double x, double y, double z, float yaw,
                       boolean available, String bubble) {
        /**
         * Covers from inclusive to to exclusive in game hours.
         */
        boolean contains(int hour) {
            if (from == to) return true;
            // A slot that crosses midnight, such as 22 to 6, contains 23 and 3 but not 12; from ==
            // to already returned true above.
            return from < to ? hour >= from && hour < to : hour >= from || hour < to;
        }

    }

    /** Heure de jeu (0-23) : dayTime 0 = 06:00. */
    public static int hourOf(long dayTime) {
        // Day time 0 maps to hour 6 and 18000 to hour (18 + 6) % 24 = 0; the modulo keeps only the
        // time within the day.
        return (int) (((dayTime % 24000) / 1000 + 6) % 24);
    }

    /** Créneau qui gouverne l'instant présent (premier qui contient l'heure),
     *  null = aucun. */
    public Slot activeSlot(long dayTime) {
        int h = hourOf(dayTime);
        // Slots are checked in JSON order, so the first matching slot wins where slots overlap.
        for (Slot s : schedule) if (s.contains(h)) return s;
        return null;
    }

    // -- fabrique -----------------------------------------------------------

    public static NpcDefinition parse(String json) {
        // Only the JSON parsing and the getAsJsonObject() cast can throw here; a document that is
        // not an object fails.
        return parse(JsonParser.parseString(json).getAsJsonObject());
    }

    public static NpcDefinition parse(JsonObject o) {
        NpcDefinition def = new NpcDefinition();
        // id has no default and stays null when absent.
        def.id = str(o, "id", null);
        def.dimension = str(o, "dimension", def.dimension);
        def.name = str(o, "name", def.name);
        def.title = str(o, "title", "");
        def.nameVisible = bool(o, "nameVisible", true);
        def.proxy = str(o, "proxy", "");
        def.hidden = bool(o, "hidden", false);

        JsonObject app = obj(o, "appearance");
        JsonObject appearance = new JsonObject();
        appearance.addProperty("type", str(app, "type", "player"));
        appearance.addProperty("skin", str(app, "skin", ""));
        appearance.addProperty("slim", bool(app, "slim", false));
        appearance.addProperty("model", str(app, "model", ""));
        appearance.addProperty("texture", str(app, "texture", ""));
        appearance.addProperty("animations", str(app, "animations", ""));
        appearance.addProperty("pose", str(app, "pose", ""));
        // Scale is clamped to 0.2..4, so 5 becomes 4 and 0.1 becomes 0.2; the clamped value is
        // both kept in def.scale and written into the appearance JSON.
        def.scale = (float) Math.max(0.2, Math.min(4.0, num(app, "scale", 1.0)));
        appearance.addProperty("scale", def.scale);
        // skin de joueur signée, lue au niveau racine de la définition
        appearance.addProperty("skinValue", str(o, "skinValue", ""));
        appearance.addProperty("skinSig", str(o, "skinSig", ""));
        // Every appearance key is always written, with empty strings for missing values, so
        // readers of this JSON never see an absent key.
        def.appearanceJson = appearance.toString();

        JsonObject pos = obj(o, "position");
        def.x = num(pos, "x", 0);
        def.y = num(pos, "y", 64);
        def.z = num(pos, "z", 0);
        def.yaw = (float) num(pos, "yaw", 0);

        JsonObject beh = obj(o, "behavior");
        def.mode = str(beh, "mode", "static");
        def.lookAtPlayers = bool(beh, "lookAtPlayers", true);
        // Wander and bubble radii have a floor of 1 but no ceiling; speed is clamped to 0.2..3.
        def.wanderRadius = Math.max(1.0, num(beh, "wanderRadius", 6.0));
        def.speed = Math.max(0.2, Math.min(3.0, num(beh, "speed", 1.0)));
        def.patrolLoop = bool(beh, "patrolLoop", true);
        // Whitespace is trimmed so a blank name ends up as the empty string that means no path.
        def.patrolPath = str(beh, "patrolPath", "").trim();
        if (beh.has("patrol") && beh.get("patrol").isJsonArray()) {
            for (JsonElement e : beh.getAsJsonArray("patrol")) {
                // Non-object entries are skipped without error; missing coordinates default to 0
                // and the wait is truncated to whole seconds.
                if (!e.isJsonObject()) continue;
                JsonObject p = e.getAsJsonObject();
                def.patrol.add(new PatrolPoint(num(p, "x", 0), num(p, "y", 0), num(p, "z", 0),
                        (int) num(p, "wait", 0)));
            }
        }
        // les créneaux sans position reprennent la position/yaw de base
        if (beh.has("schedule") && beh.get("schedule").isJsonArray()) {
            for (JsonElement e : beh.getAsJsonArray("schedule")) {
                if (!e.isJsonObject()) continue;
                JsonObject s = e.getAsJsonObject();
                // A slot counts as positioned only if both x and z are primitives; y alone does
                // not count, and a missing y still falls back to the base y.
                boolean hasPos = s.has("x") && s.get("x").isJsonPrimitive()
                        && s.has("z") && s.get("z").isJsonPrimitive();
                // Hours are truncated and then taken modulo 24, so 25 becomes 1; each missing
                // coordinate or yaw inherits the base value.
                def.schedule.add(new Slot((int) num(s, "from", 0) % 24, (int) num(s, "to", 0) % 24,
                        str(s, "mode", "static"),
                        hasPos, num(s, "x", def.x), num(s, "y", def.y), num(s, "z", def.z),
                        (float) num(s, "yaw", def.yaw), bool(s, "available", true),
                        str(s, "bubble", "")));
            }
        }

        JsonObject inter = obj(o, "interaction");
        String bubble = str(inter, "bubble", "");
        // A blank bubble becomes null, which marks "no bubble" for this field.
        def.bubble = bubble.isBlank() ? null : bubble;
        def.bubbleRadius = Math.max(1.0, num(inter, "bubbleRadius", 5.0));
        // Any value other than exactly "thought" falls back to "speech".
        def.bubbleStyle = "thought".equals(str(inter, "bubbleStyle", "speech")) ? "thought" : "speech";

        JsonObject eq = obj(o, "equipment");
        putEq(def, eq, "mainhand", EquipmentSlot.MAINHAND);
        putEq(def, eq, "offhand", EquipmentSlot.OFFHAND);
        putEq(def, eq, "head", EquipmentSlot.HEAD);
        putEq(def, eq, "chest", EquipmentSlot.CHEST);
        putEq(def, eq, "legs", EquipmentSlot.LEGS);
        putEq(def, eq, "feet", EquipmentSlot.FEET);
        return def;
    }

    /** Étiquette de nom du PNJ : {@code {name, title, visible}}. */
    public String labelJson() {
        JsonObject l = new JsonObject();
        l.addProperty("name", name);
        l.addProperty("title", title);
        l.addProperty("visible", nameVisible);
        return l.toString();
    }

    private static void putEq(NpcDefinition d, JsonObject eq, String key, EquipmentSlot slot) {
        String v = str(eq, key, "");
        // Blank values are skipped, so only slots with an item string appear in the map.
        if (!v.isBlank()) d.equipment.put(slot, v);
    }

    // -- helpers de lecture JSON tolérants ----------------------------------

    static JsonObject obj(JsonObject o, String key) {
        // A missing or non-object value yields a fresh empty object, so later reads on it simply
        // return their defaults.
        return o != null && o.has(key) && o.get(key).isJsonObject()
                ? o.getAsJsonObject(key) : new JsonObject();
    }

    static String str(JsonObject o, String key, String def) {
        // Any primitive, number or boolean included, comes back in string form; arrays, objects
        // and JSON null fall back to the default.
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return def;
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : def;
    }

    static double num(JsonObject o, String key, double def) {
        if (o == null || !o.has(key) || !o.get(key).isJsonPrimitive()) return def;
        // A primitive that cannot be read as a number, such as a non-numeric string, falls back to
        // the default through the catch.
        try { return o.get(key).getAsDouble(); } catch (Exception e) { return def; }
    }

    static boolean bool(JsonObject o, String key, boolean def) {
        if (o == null || !o.has(key) || !o.get(key).isJsonPrimitive()) return def;
        // Non-primitives fall back to the default, and any exception from the conversion also
        // returns it.
        try { return o.get(key).getAsBoolean(); } catch (Exception e) { return def; }
    }

    static JsonArray arr(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonArray()
                ? o.getAsJsonArray(key) : new JsonArray();
    }
}

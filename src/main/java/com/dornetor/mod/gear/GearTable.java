/*
 * Reads the class armor table from the classpath resource /elvania/gear_pieces.json once, on the
 * first lookup, and serves it from static maps. These hold set base ids per class and tier, class
 * display info, pieces keyed by class, tier, rarity and slot, and crafted items indexed both ways.
 * Set item ids are built as namespace:base_slot for each armor slot, and an inverse index maps
 * each such id back to its class, tier and slot. Every public lookup calls load first, and lookups
 * that go through the item registry return null for unregistered items.
 */
package com.dornetor.mod.gear;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Table des armures de classe, lue depuis /elvania/gear_pieces.json : ensembles par classe
 * et par tier, classes, pièces et items d'artisanat.
 */
public final class GearTable {

    /** Raretés, de commun (0) à légendaire (4). */
    public static final String[] RARITY_KEYS  = {"commun", "peu_commun", "rare", "epique", "legendaire"};
    /**
     * Indexed by rarity 0 to 4; rarityName and rarityColor clamp higher values and handle negative
     * ones separately.
     */
    public static final String[] RARITY_NAMES = {"Commun", "Peu commun", "Rare", "Épique", "Légendaire"};
    public static final int[] RARITY_COLORS =
            {0xC8CCD6, 0x48BB78, 0x4A90E2, 0xB667E8, 0xFFA84A};

    /**
     * The four armor slots in head-to-feet order. They are used to build set item ids and,
     * elsewhere, to loop over worn armor.
     */
    public static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /** Une pièce de table : classe, compatibilités, tier, rareté, emplacement, GS et stats. */
    public record Piece(String classId, List<String> compat, int tier, int rarity,
                        EquipmentSlot slot, int gs, Map<String, Double> stats, boolean crafted) {}

    /**
     * A negative rarity shows as "Brut", and any rarity above 4 clamps to index 4, e.g. 7 shows as
     * "Légendaire".
     */
    public static String rarityName(int r)  { return r < 0 ? "Brut" : RARITY_NAMES[Math.min(4, r)]; }
    public static int rarityColor(int r)    { return r < 0 ? 0x9A9488 : RARITY_COLORS[Math.min(4, r)]; }

    public record ClassInfo(String id, String name, int color) {}
    public record ItemInfo(String classId, int tier, EquipmentSlot slot) {}

    /**
     * All these fields are filled only by load; pieces also serves as the loaded flag checked at
     * the start of load.
     */
    private static Map<String, Piece> pieces;
    /**
     * Maps class id to a five-slot array indexed by tier minus one. Each slot is {namespace, base
     * path} or null when that tier has no set.
     */
    private static Map<String, String[][]> sets;
    private static Map<String, ClassInfo> classes;
    private static Map<ResourceLocation, ItemInfo> byItem;
    /**
     * Class id to tier to slot to item id; craftedByItem is the reverse index.
     */
    private static Map<String, Map<Integer, Map<EquipmentSlot, ResourceLocation>>> craftedItems;
    private static Map<ResourceLocation, List<ItemInfo>> craftedByItem;

    private GearTable() {}

    private static synchronized void load() {
        // Because load is synchronized, concurrent first calls parse the resource once, and later
        // calls return here.
        if (pieces != null) return;
        Map<String, Piece> p = new HashMap<>();
        Map<String, String[][]> s = new LinkedHashMap<>();
        Map<String, ClassInfo> c = new LinkedHashMap<>();
        try (InputStream in = GearTable.class.getResourceAsStream("/elvania/gear_pieces.json")) {
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("sets").entrySet()) {
                JsonArray arr = e.getValue().getAsJsonArray();
                String[][] tiers = new String[5][];
                // Only the first five entries are read. A non-array entry, or a missing one when
                // the array is shorter, leaves that tier null.
                for (int t = 0; t < 5 && t < arr.size(); t++) {
                    JsonElement el = arr.get(t);
                    if (el.isJsonArray()) tiers[t] = new String[]{
                            el.getAsJsonArray().get(0).getAsString(), el.getAsJsonArray().get(1).getAsString()};
                }
                s.put(e.getKey(), tiers);
            }
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("classes").entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                c.put(e.getKey(), new ClassInfo(e.getKey(), o.get("name").getAsString(),
                        Integer.parseInt(o.get("color").getAsString().substring(1), 16)));
            }
            for (JsonElement el : root.getAsJsonArray("pieces")) {
                JsonObject o = el.getAsJsonObject();
                List<String> compat = new ArrayList<>();
                for (JsonElement x : o.getAsJsonArray("compat")) compat.add(x.getAsString());
                Map<String, Double> stats = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> st : o.getAsJsonObject("stats").entrySet())
                    stats.put(st.getKey(), st.getValue().getAsDouble());
                // The mere presence of key "k" marks a crafted piece, whatever its value.
                boolean crafted = o.has("k");
                Piece piece = new Piece(o.get("c").getAsString(), Collections.unmodifiableList(compat),
                        o.get("t").getAsInt(), o.get("r").getAsInt(),
                        EquipmentSlot.byName(o.get("s").getAsString()),
                        o.get("gs").getAsInt(), Collections.unmodifiableMap(stats), crafted);
                // Crafted pieces get a "C|" prefix, so a crafted piece and a regular piece with
                // the same class, tier, rarity and slot are both kept. A duplicate key replaces
                // the earlier entry.
                p.put((crafted ? "C|" : "") + key(piece.classId(), piece.tier(), piece.rarity(), piece.slot()), piece);
            }
            // Items d'artisanat : classe → tier → emplacement → item, et l'index inverse.
            Map<String, Map<Integer, Map<EquipmentSlot, ResourceLocation>>> ci = new LinkedHashMap<>();
            Map<ResourceLocation, List<ItemInfo>> cb = new HashMap<>();
            for (Map.Entry<String, JsonElement> ce : root.getAsJsonObject("crafted_items").entrySet()) {
                Map<Integer, Map<EquipmentSlot, ResourceLocation>> tiers = new HashMap<>();
                for (Map.Entry<String, JsonElement> te : ce.getValue().getAsJsonObject().entrySet()) {
                    // Tier keys must be numeric strings; any other key throws and the whole load
                    // fails below.
                    int tier = Integer.parseInt(te.getKey());
                    Map<EquipmentSlot, ResourceLocation> slots = new HashMap<>();
                    for (Map.Entry<String, JsonElement> se : te.getValue().getAsJsonObject().entrySet()) {
                        EquipmentSlot slot = EquipmentSlot.byName(se.getKey());
                        ResourceLocation id = ResourceLocation.parse(se.getValue().getAsString());
                        slots.put(slot, id);
                        // One item id can serve several classes, tiers or slots, so the reverse
                        // index keeps a list.
                        cb.computeIfAbsent(id, k -> new ArrayList<>()).add(new ItemInfo(ce.getKey(), tier, slot));
                    }
                    tiers.put(tier, slots);
                }
                ci.put(ce.getKey(), tiers);
            }
            craftedItems = ci;
            craftedByItem = cb;
        } catch (Exception e) {
            // Any parse failure, including a missing resource, ends here. pieces stays null, so
            // the next lookup tries the whole load again.
            throw new IllegalStateException("[Gear] table des armures illisible", e);
        }

        // Index item → pièce, d'après les ensembles (un item par emplacement).
        Map<ResourceLocation, ItemInfo> items = new HashMap<>();
        // Array index t is stored as tier t+1 for every armor slot. Example: {"ns","robe"} at
        // index 0 maps ns:robe_head through ns:robe_feet to tier 1. A duplicate id across sets
        // keeps the last one.
        for (Map.Entry<String, String[][]> e : s.entrySet())
            for (int t = 0; t < 5; t++) if (e.getValue()[t] != null)
                for (EquipmentSlot slot : SLOTS)
                    items.put(itemId(e.getValue()[t], slot), new ItemInfo(e.getKey(), t + 1, slot));

        // pieces is the guard tested at the top of load, so it is assigned last.
        sets = s; classes = c; byItem = items; pieces = p; // dernière affectation (visibilité)
    }

    private static String key(String c, int t, int r, EquipmentSlot slot) {
        // Example: class mage_wizard, tier 2, rarity 3, chest gives "mage_wizard|2|3|chest".
        return c + "|" + t + "|" + r + "|" + slot.getName();
    }

    private static ResourceLocation itemId(String[] set, EquipmentSlot slot) {
        // Example: {"ns","robe"} with CHEST gives ns:robe_chest.
        return ResourceLocation.fromNamespaceAndPath(set[0], set[1] + "_" + slot.getName());
    }

    public static Piece piece(String classId, int tier, int rarity, EquipmentSlot slot) {
        load();
        return pieces.get(key(classId, tier, rarity, slot));
    }

    /** Pièce d'artisanat (entrée marquée « k » dans la table). */
    public static Piece craftedPiece(String classId, int tier, int rarity, EquipmentSlot slot) {
        load();
        return pieces.get("C|" + key(classId, tier, rarity, slot));
    }

    /** Item d'artisanat de l'ensemble pour ce tier et cet emplacement, ou null s'il n'y en a pas. */
    public static Item craftedItem(String classId, int tier, EquipmentSlot slot) {
        load();
        Map<Integer, Map<EquipmentSlot, ResourceLocation>> tiers = craftedItems.get(classId);
        // The result is null when the class, the tier or the slot has no entry.
        ResourceLocation id = tiers == null || tiers.get(tier) == null
                ? null : tiers.get(tier).get(slot);
        if (id == null) return null;
        Item item = BuiltInRegistries.ITEM.get(id);
        // The item registry returns air for unknown ids, and air is mapped to null.
        return item == Items.AIR ? null : item;
    }

    /** Ensembles, tiers et emplacements d'un item d'artisanat. */
    public static List<ItemInfo> craftedInfo(Item item) {
        load();
        // Items outside the crafted table give an empty list.
        return craftedByItem.getOrDefault(BuiltInRegistries.ITEM.getKey(item), List.of());
    }

    /** Classes qui possèdent des items d'artisanat. */
    public static List<String> craftedClassIds() {
        load();
        // A new list is returned in the order of the JSON file.
        return new ArrayList<>(craftedItems.keySet());
    }

    public static Item item(String classId, int tier, EquipmentSlot slot) {
        load();
        String[][] tiers = sets.get(classId);
        // Only tiers 1 to 5 with a defined set resolve; anything else gives null.
        if (tiers == null || tier < 1 || tier > 5 || tiers[tier - 1] == null) return null;
        Item item = BuiltInRegistries.ITEM.get(itemId(tiers[tier - 1], slot));
        return item == Items.AIR ? null : item;
    }

    public static ItemInfo info(Item item) {
        load();
        // Items that belong to no set give null.
        return byItem.get(BuiltInRegistries.ITEM.getKey(item));
    }

    public static ClassInfo classInfo(String classId) {
        load();
        return classes.get(classId);
    }

    public static List<String> classIds() {
        load();
        return new ArrayList<>(sets.keySet());
    }

    /** T1 des classes mage partage l'armure mage_wizard. */
    public static String setClassFor(String playerClass, int tier) {
        // Only tier 1 is remapped: every class id starting with "mage_" uses the mage_wizard set
        // there. Other tiers and classes pass through unchanged.
        if (tier == 1 && playerClass.startsWith("mage_")) return "mage_wizard";
        return playerClass;
    }

    /** Items des ensembles absents du registre. */
    public static List<String> missingItems() {
        load();
        List<String> missing = new ArrayList<>();
        for (Map.Entry<String, String[][]> e : sets.entrySet())
            for (int t = 0; t < 5; t++) if (e.getValue()[t] != null)
                for (EquipmentSlot slot : SLOTS) {
                    ResourceLocation id = itemId(e.getValue()[t], slot);
                    // The list holds each set item id that the registry resolves to air.
                    if (BuiltInRegistries.ITEM.get(id) == Items.AIR) missing.add(id.toString());
                }
        return missing;
    }
}

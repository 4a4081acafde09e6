/*
 * Loads the weapon table from the bundled resource /elvania/gear_weapons.json on first use and
 * answers lookups by id string or by registered item. Every public accessor calls load first. load
 * fills weapons in file order plus an index keyed by the parsed id, and never reloads afterwards.
 * lootable combines the table's class list with fits, which classifies each weapon through type
 * using heal stats, keywords in the id path and the curve field; schoolFits further narrows mage
 * classes by school names in the id.
 */
package com.dornetor.mod.gear;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Armes RPG — source de vérité unique : {@code gear_weapons.json}.
 *
 * <p>Les armes {@code crafted} ne tombent pas au loot.
 */
public final class WeaponTable {

    /** Stats d'une arme à un rang. */
    public record Variant(int gs, double dmg, double spd, double rate, double rdmg, double pull, double charge,
            double fire, double frost, double arcane, double heal, double total) {
    }

    /** Une arme et ses variantes de qualité, par rang. */
    public record Weapon(String id, String name, boolean crafted, int tier, List<String> classes,
            String label, boolean ranged, String curve, Map<Integer, Variant> variants) {
        /**
         * Returns null for a rank the table does not define; make, apply and read treat that as no
         * weapon.
         */
        public Variant variant(int rarity) { return variants.get(rarity); }
        /** Rang de la version de base : -1 si la table en définit une, sinon 0. */
        public int baseRarity() { return variants.containsKey(-1) ? -1 : 0; }
    }

    /**
     * Both maps stay null until load runs and are then set together; byItem holds the same Weapon
     * objects keyed by parsed resource location so info can look up by registry key.
     */
    private static Map<String, Weapon> weapons;
    private static Map<ResourceLocation, Weapon> byItem;

    private WeaponTable() {
    }

    private static synchronized void load() {
        // Synchronized and guarded by the null check, so the file is read at most once even when
        // several threads arrive first.
        if (weapons != null) return;
        Map<String, Weapon> w = new LinkedHashMap<>();
        try (InputStream in = WeaponTable.class.getResourceAsStream("/elvania/gear_weapons.json")) {
            // Expected shape: a weapons object keyed by item id, each entry with name, crafted,
            // tier, classes, label, ranged, curve and a variants object keyed by rank as integer
            // strings such as -1, 0 or 1.
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("weapons").entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                List<String> classes = new ArrayList<>();
                for (JsonElement c : o.getAsJsonArray("classes")) classes.add(c.getAsString());
                Map<Integer, Variant> variants = new HashMap<>();
                for (Map.Entry<String, JsonElement> v : o.getAsJsonObject("variants").entrySet()) {
                    JsonObject x = v.getValue().getAsJsonObject();
                    // gs is required, while any other stat missing from a variant defaults to 0.0
                    // through d.
                    variants.put(Integer.parseInt(v.getKey()), new Variant(
                            x.get("gs").getAsInt(), d(x, "dmg"), d(x, "spd"), d(x, "rate"), d(x, "rdmg"),
                            d(x, "pull"), d(x, "charge"), d(x, "fire"), d(x, "frost"), d(x, "arcane"),
                            d(x, "heal"), d(x, "total")));
                }
                // Classes and variants are copied into unmodifiable collections, so a loaded
                // Weapon cannot be changed through them.
                w.put(e.getKey(), new Weapon(e.getKey(), o.get("name").getAsString(), o.get("crafted").getAsBoolean(),
                        o.get("tier").getAsInt(), List.copyOf(classes), o.get("label").getAsString(),
                        o.get("ranged").getAsBoolean(), o.get("curve").getAsString(), Map.copyOf(variants)));
            }
        } catch (Exception ex) {
            // Any read or parse failure is logged and the entries built before it are kept; load
            // still installs the maps below, so a failed file is not retried and the table just
            // holds fewer or no weapons.
            LogUtils.getLogger().error("[Gear] gear_weapons.json illisible", ex);
        }
        weapons = w;
        byItem = new HashMap<>();
        // Table keys must be valid resource locations here, since ResourceLocation.parse runs
        // outside the try block.
        for (Weapon x : w.values()) byItem.put(ResourceLocation.parse(x.id()), x);
    }

    private static double d(JsonObject o, String k) {
        return o.has(k) ? o.get(k).getAsDouble() : 0.0;
    }

    public static Weapon get(String id) {
        load();
        return weapons.get(id);
    }

    public static Weapon info(Item item) {
        load();
        // An item whose registry key is not a table key returns null, which is how WeaponGear
        // tells vanilla items and other mods' items apart.
        return byItem.get(BuiltInRegistries.ITEM.getKey(item));
    }

    public static Collection<Weapon> all() {
        load();
        return weapons.values();
    }

    public static String[] ids() {
        load();
        // Ids come out in the file's order, since weapons is a LinkedHashMap.
        return weapons.keySet().toArray(new String[0]);
    }

    /**
     * Armes qu'un butin peut donner pour un palier et une classe. Filtre DOUBLE : par classe ET par
     * <b>type d'arme</b> ; les armes forgées sont exclues.
     */
    public static List<Weapon> lootable(int tier, String classId) {
        load();
        List<Weapon> out = new ArrayList<>();
        for (Weapon w : weapons.values()) {
            // Example: for tier 2 and class archer, a non-crafted tier-2 weapon listing archer is
            // kept only if type returns bow.
            if (!w.crafted() && w.tier() == tier && w.classes().contains(classId) && fits(classId, w)) out.add(w);
        }
        return out;
    }

    /** Le type de l'arme colle-t-il à la classe ? Sinon elle n'apparaît pas dans le pool de butin. */
    public static boolean fits(String classId, Weapon w) {
        String t = type(w);
        return switch (classId) {
            case "guerrier" -> t.equals("double_axe") || t.equals("glaive") || t.equals("spear")
                    || t.equals("axe") || t.equals("claw") || t.equals("claymore") || t.equals("sword");
            case "paladin" -> t.equals("hammer") || t.equals("mace") || t.equals("claymore") || t.equals("sword") || t.equals("halberd");
            case "voleur" -> t.equals("dagger") || t.equals("sickle") || t.equals("rapier");
            case "archer" -> t.equals("bow");
            case "clerc" -> t.equals("heal");
            case "mage_feu", "mage_givre", "mage_arcanes" -> t.equals("magic") && schoolFits(classId, w.id());
            // Class ids not listed above accept every type, so only the table's class list
            // restricts them.
            default -> true;
        };
    }

    /** Une arme magique indique son école dans son nom (holy_fire, fang_frost) : on en tient compte. */
    private static boolean schoolFits(String classId, String id) {
        // The whole id, namespace included, is searched, unlike type which strips the namespace.
        // Example: holy_fire suits only mage_feu, an id naming no school suits all three mages,
        // and mage_arcanes falls to the arcane branch.
        boolean fire = id.contains("fire");
        boolean frost = id.contains("frost");
        boolean arcane = id.contains("arcane");
        if (!fire && !frost && !arcane) return true; // aucune école dans le nom : toutes écoles
        return switch (classId) {
            case "mage_feu" -> fire;
            case "mage_givre" -> frost;
            default -> arcane;
        };
    }

    /**
     * Type d'arme, déduit des soins des variantes, du chemin de l'identifiant et de la courbe.
     */
    public static String type(Weapon w) {
        String id = w.id().toLowerCase(Locale.ROOT);
        // Le chemin seul compte : le namespace est le mod d'origine.
        String path = id.substring(id.indexOf(':') + 1);
        boolean heal = false;
        // Any variant with positive heal makes the weapon heal type whatever its name, and this
        // check runs first, so a healing staff counts as heal, not magic.
        for (Variant v : w.variants().values()) if (v.heal() > 0) { heal = true; break; }
        if (heal || path.contains("holy") || path.contains("cleric") || path.contains("censer") || path.contains("heal")) return "heal";
        // Instruments et revolver : type à part.
        if (path.contains("bard") || path.contains("flute") || path.contains("guitar") || path.contains("lira") || path.contains("revolver")) return "other";
        // Bâtons, baguettes, faux et lanternes : armes magiques.
        if (path.contains("staff") || path.contains("wand") || path.contains("scythe") || path.contains("lantern")) return "magic";
        // Checked before the keyword list, so any path containing bow, such as crossbow, is a bow.
        if (path.contains("bow")) return "bow";
        // Order matters: double_axe is tried before axe so it is not taken as a plain axe, and
        // knife is folded into dagger. A keyword matches when it appears in the path or equals
        // curve exactly; example: path iron_knife gives dagger.
        for (String k : new String[]{"double_axe", "dagger", "knife", "sickle", "claw", "rapier", "glaive", "halberd", "spear", "hammer", "mace", "claymore", "sword", "axe"}) {
            if (path.contains(k) || w.curve().equals(k)) return k.equals("knife") ? "dagger" : k;
        }
        // A weapon matching nothing becomes other, which fits only classes handled by the default
        // branch of fits.
        return "other";
    }

    /** Armes référencées par la table sans item enregistré. */
    public static List<String> missingItems() {
        load();
        List<String> out = new ArrayList<>();
        for (String id : weapons.keySet()) {
            // Lists table ids for which make would return an empty stack, since no item is
            // registered under them.
            if (!BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse(id))) out.add(id);
        }
        return out;
    }
}

/*
 * Static, declarative catalog of the class gallery: six families (warrior, paladin, priest, rogue,
 * archer, and a mage with three schools), each holding one or more kinds with colour, radar
 * profile, difficulty, showcase weapons, per-tier main and off-hand item ids, and spells. Item ids
 * stay plain strings and become ItemStacks only on demand, through the registry lookup in stack.
 * Spells are not written here. They are loaded from bundled JSON resources: one unlock-order file
 * shared by every kind, plus one definitions file per kind. The whole catalog is built once,
 * lazily, on the first call to families(), and that same list is returned afterwards.
 */
package com.dornetor.mod.client.classe;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Données statiques pour la galerie. Tout est declaratif (libellés lisibles) :
 * les ids d'items ne servent qu'à construire les ItemStack via le registre.
 */
final class ClassData {
    /**
     * The private constructor keeps this holder of static data and helpers from being
     * instantiated.
     */
    private ClassData() {}

    /** Axes du graphique radar partagé (valeurs 1..5 par type). */
    static final String[] AXES = { "Robustesse", "Dégâts", "Portée", "Soutien", "Mobilité" };

    /** Une arme/un outil caractéristique. */
    record Weapon(String item, String label) {
        /**
         * Resolves the weapon's item id through the same registry lookup as the family icon. An
         * unknown or null id therefore gives an empty stack instead of failing.
         */
        ItemStack stack() { return ClassData.stack(item); }
    }

    /** Un sort de la classe (nom + description in-world + tier de déblocage). */
    record Spell(String name, String desc, ResourceLocation icon, int tier) {}

    /**
     * Un type de classe. {@code color} = RGB 0xRRGGBB (alpha géré à l'usage).
     * {@code main/off} = ids d'armes par tier (fer, or, diamant, netherite,
     * netherite) ; {@code off} est optionnel.
     */
    record Kind(String id, String name, /* sous-type (mage seulement) */ String school, String role, int color,
            String desc, int[] profile, int difficulty,
            List<Weapon> weapons, String[] main, String[] off, List<Spell> spells) {
        /**
         * Forces the alpha byte to fully opaque. For example, 0xE86A5A becomes 0xFFE86A5A, which
         * drawing code can use directly as an ARGB colour.
         */
        int argb() { return 0xFF000000 | color; }
    }

    /**
     * Une classe racine : une icône et ses types (1 pour les simples, 3 mages).
     */
    record Family(String name, String role, String icon, List<Kind> kinds) {
        /**
         * Builds the family's icon stack on every call. Nothing is cached, so each call yields a
         * fresh stack.
         */
        ItemStack iconStack() { return stack(icon); }
    }

    static ItemStack stack(String id) {
        // A null id is allowed, and gives an empty stack.
        if (id == null) return ItemStack.EMPTY;
        Item it = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
        // When the registry lookup yields air, an empty stack is returned, so callers can test for
        // emptiness instead of drawing an air item.
        return it == Items.AIR ? ItemStack.EMPTY : new ItemStack(it);
    }

    /**
     * Stays null until the first families() call. After that it holds the built list for the rest
     * of the runtime.
     */
    private static List<Family> families;
    static List<Family> families() {
        // Builds only once. A failed resource read during that build leaves some kinds with empty
        // spell lists, and that result is still kept.
        if (families == null) families = build();
        return families;
    }

    /** Tiers fer, or, diamant, netherite, netherite ; {m} = matériau. */
    private static String[] tiers(String pattern) {
        // Netherite appears twice, so the five tiers always come out as iron, gold, diamond,
        // netherite, netherite.
        String[] metals = { "iron", "gold", "diamond", "netherite", "netherite" };
        String[] out = new String[5];
        // Every occurrence of {m} is replaced. For example, "foxdeathmod:{m}_paladin_mace" yields
        // foxdeathmod:iron_paladin_mace at index 0 and foxdeathmod:netherite_paladin_mace at
        // indexes 3 and 4.
        for (int i = 0; i < 5; i++) out[i] = pattern.replace("{m}", metals[i]);
        return out;
    }

    private static List<Weapon> weapons(String... pairs) {
        List<Weapon> list = new ArrayList<>();
        // Reads the arguments as alternating item id and label. The i + 1 bound means a trailing
        // unpaired id is dropped rather than causing an out-of-range access.
        for (int i = 0; i + 1 < pairs.length; i += 2) list.add(new Weapon(pairs[i], pairs[i + 1]));
        return list;
    }

    private static List<Family> build() {
        // The unlock-order file is read once and passed to every spells call. Each kind then reads
        // only its own definitions file.
        JsonObject unlocks = read("/data/foxdeathmod/spell_unlocks.json");
        List<Family> f = new ArrayList<>();
        // Each profile array follows the order of AXES. For example, the warrior's {5, 4, 1, 1, 3}
        // means Robustesse 5, Dégâts 4, Portée 1, Soutien 1, Mobilité 3. This kind's main weapons
        // come from the tier pattern, and it has no off-hand, so off is null.
        f.add(new Family("Guerrier", "Mêlée", "foxdeathmod:iron_berserk_battle_axe", List.of(
                new Kind("guerrier", "Guerrier", null, "Combattant de mêlée", 0xE86A5A,
                        "Une brute de première ligne : grosses armes, charges et cris de guerre. Beaucoup de vie et d'armure, des coups lourds. La classe la plus simple pour débuter.",
                        new int[] {5, 4, 1, 1, 3}, 1,
                        weapons("foxdeathmod:iron_berserk_battle_axe", "Hache de bataille",
                                "foxdeathmod:iron_berserk_claws", "Griffes",
                                "foxdeathmod:iron_knight_sword", "Épée de chevalier",
                                "foxdeathmod:iron_knight_spear", "Lance",
                                "rogues:iron_glaive", "Glaive",
                                "rogues:iron_double_axe", "Double hache"),
                        tiers("foxdeathmod:{m}_berserk_battle_axe"), null,
                        spells(unlocks, "guerrier")))));
        // Unlike the warrior, the paladin fills off with a tiered shield, so both hands have five
        // entries.
        f.add(new Family("Paladin", "Tank · soutien", "foxdeathmod:iron_paladin_shield", List.of(
                new Kind("paladin", "Paladin", null, "Rempart sacré", 0xF5D76E,
                        "Chevalier de la lumière : il encaisse en première ligne, protège ses alliés et frappe avec la force de la foi. Lourd et solide, il pardonne les erreurs.",
                        new int[] {4, 3, 1, 3, 2}, 1,
                        weapons("foxdeathmod:iron_paladin_mace", "Masse",
                                "foxdeathmod:iron_paladin_greatsword", "Épée du paladin",
                                "paladins:iron_claymore", "Claymore",
                                "paladins:iron_great_hammer", "Grand marteau",
                                "foxdeathmod:iron_knight_halberd", "Hallebarde",
                                "foxdeathmod:iron_paladin_shield", "Bouclier"),
                        tiers("foxdeathmod:{m}_paladin_mace"), tiers("foxdeathmod:{m}_paladin_shield"),
                        spells(unlocks, "paladin")))));
        // Here main is a literal five-entry array, because the items span several namespaces and
        // no single {m} pattern fits them.
        f.add(new Family("Prêtre", "Soigneur", "paladins:holy_staff", List.of(
                new Kind("clerc", "Prêtre", null, "Soigneur", 0xF0F0F0,
                        "Il garde son équipe en vie : soins, boucliers et lumière qui brûle l'ennemi. Fragile tout seul, indispensable en groupe.",
                        new int[] {2, 2, 3, 5, 2}, 2,
                        weapons("paladins:holy_staff", "Bâton sacré",
                                "paladins:holy_wand", "Baguette sacrée",
                                "paladins:acolyte_wand", "Baguette d'acolyte",
                                "foxdeathmod:iron_cleric_staff", "Bâton du prêtre",
                                "foxdeathmod:iron_cleric_mace", "Masse du prêtre",
                                "foxdeathmod:iron_cleric_censer", "Encensoir"),
                        new String[] {"paladins:holy_staff", "foxdeathmod:gold_cleric_staff",
                                "paladins:diamond_holy_staff", "paladins:netherite_holy_staff",
                                "arsenal:unique_staff_heal_1"}, null,
                        spells(unlocks, "clerc")))));
        // Both hands use tier patterns: daggers in the main hand and sickles in the off hand.
        f.add(new Family("Voleur", "Assassin", "foxdeathmod:iron_assassin_dagger", List.of(
                new Kind("voleur", "Voleur", null, "Assassin", 0xB0B0C0,
                        "Rapide et mortel : deux armes, poudres, pièges et pas de l'ombre. D'énormes dégâts mais peu de vie : il faut savoir frapper puis disparaître.",
                        new int[] {2, 5, 1, 1, 5}, 3,
                        weapons("foxdeathmod:iron_assassin_dagger", "Dague",
                                "foxdeathmod:iron_assassin_sickle", "Faucille",
                                "foxdeathmod:iron_assassin_shuriken", "Shuriken",
                                "foxdeathmod:iron_duelist_rapier", "Rapière",
                                "foxdeathmod:iron_duelist_revolver", "Revolver",
                                "rogues:iron_double_axe", "Double hache"),
                        tiers("foxdeathmod:{m}_assassin_dagger"),
                        tiers("foxdeathmod:{m}_assassin_sickle"),
                        spells(unlocks, "voleur")))));
        // The literal main array still keeps exactly five slots, one for each tier position used
        // by the other kinds.
        f.add(new Family("Archer", "Distance", "archers:composite_longbow", List.of(
                new Kind("archer", "Archer", null, "Tireur à distance", 0x8CD05A,
                        "Il frappe de loin avec arcs et arbalètes, marque ses cibles et appelle des loups spirituels. Redoutable tant qu'il garde ses distances.",
                        new int[] {2, 4, 5, 1, 3}, 2,
                        weapons("archers:composite_longbow", "Grand arc",
                                "archers:mechanic_shortbow", "Arc court",
                                "archers:rapid_crossbow", "Arbalète rapide",
                                "archers:heavy_crossbow", "Arbalète lourde",
                                "archers:iron_spear", "Lance"),
                        new String[] {"archers:composite_longbow", "archers:mechanic_shortbow",
                                "archers:royal_longbow", "archers:netherite_longbow",
                                "arsenal:unique_longbow_1"}, null,
                        spells(unlocks, "archer")))));
        // Trois écoles de mage : feu, givre, arcanes.
        f.add(new Family("Mage", "Magie · 3 écoles", "wizards:staff_fire", List.of(
                new Kind("mage_feu", "Mage de feu", "Feu", "Dégâts de zone", 0xF08A4A,
                        "Il embrase tout : souffle, météores, murs de flammes, hydre. Les plus gros dégâts de zone du jeu, mais presque aucune défense.",
                        new int[] {1, 5, 4, 1, 2}, 2,
                        weapons("wizards:staff_wizard", "Bâton de sorcier",
                                "wizards:wand_novice", "Baguette",
                                "wizards:staff_fire", "Bâton de feu",
                                "foxdeathmod:iron_mage_staff", "Bâton de mage",
                                "foxdeathmod:iron_mage_lantern", "Lanterne",
                                "foxdeathmod:iron_mage_scythe", "Faux"),
                        new String[] {"wizards:staff_wizard", "wizards:staff_fire",
                                "foxdeathmod:diamond_mage_staff", "wizards:staff_netherite_fire",
                                "wizards:staff_netherite_fire"}, null,
                        spells(unlocks, "mage_feu")),
                new Kind("mage_givre", "Mage de givre", "Givre", "Contrôle", 0x7FC8F0,
                        "Il gèle, ralentit et se protège : pics de glace, nova, bouclier de givre, blizzard. Le mage le plus sûr pour commencer.",
                        new int[] {2, 3, 4, 2, 2}, 1,
                        weapons("wizards:staff_wizard", "Bâton de sorcier",
                                "wizards:wand_novice", "Baguette",
                                "wizards:staff_frost", "Bâton de givre",
                                "foxdeathmod:iron_mage_staff", "Bâton de mage",
                                "foxdeathmod:iron_mage_lantern", "Lanterne",
                                "foxdeathmod:iron_mage_scythe", "Faux"),
                        new String[] {"wizards:staff_wizard", "wizards:staff_frost",
                                "foxdeathmod:diamond_mage_staff", "wizards:staff_netherite_frost",
                                "wizards:staff_netherite_frost"}, null,
                        spells(unlocks, "mage_givre")),
                new Kind("mage_arcanes", "Mage des arcanes", "Arcanes", "Magie pure", 0xC890F0,
                        "Projectiles d'énergie, rayons et téléportation. Puissant et mobile, il demande de bien gérer ses charges arcaniques.",
                        new int[] {1, 4, 4, 1, 4}, 3,
                        weapons("wizards:staff_wizard", "Bâton de sorcier",
                                "wizards:wand_novice", "Baguette",
                                "wizards:staff_arcane", "Bâton arcanique",
                                "foxdeathmod:iron_mage_staff", "Bâton de mage",
                                "foxdeathmod:iron_mage_lantern", "Lanterne",
                                "foxdeathmod:iron_mage_scythe", "Faux"),
                        new String[] {"wizards:staff_wizard", "wizards:staff_arcane",
                                "foxdeathmod:diamond_mage_staff", "wizards:staff_netherite_arcane",
                                "wizards:staff_netherite_arcane"}, null,
                        spells(unlocks, "mage_arcanes")))));
        // The outer list is a mutable ArrayList, but each family's kind list comes from List.of
        // and cannot be modified.
        return f;
    }

    /** Sorts de la classe (libellés in-world, description, icône, tier). */
    private static List<Spell> spells(JsonObject unlocks, String cls) {
        List<Spell> out = new ArrayList<>();
        // The definitions path is derived from the class key. For example, "mage_feu" reads
        // .../categories/sorts_mage_feu/definitions.json.
        JsonObject defs = read("/data/foxdeathmod/puffish_skills/categories/sorts_" + cls + "/definitions.json");
        // If either file is missing or unparsable, or the class has no entry in the unlock order,
        // the result is an empty list rather than null.
        if (unlocks == null || defs == null || !unlocks.has(cls)) return out;
        JsonArray order = unlocks.getAsJsonArray(cls);
        for (int i = 0; i < order.size(); i++) {
            String key = order.get(i).getAsString();
            // Unlock entries may carry the class prefix while definition keys do not. For example,
            // with cls "voleur", the entry "voleur_poudre" is looked up as "poudre". Entries
            // without the prefix are used as they are.
            if (key.startsWith(cls + "_")) key = key.substring(cls.length() + 1);
            // Entries that have no definition are skipped. The index i still advances, so skipped
            // entries still count toward later tiers.
            if (!defs.has(key)) continue;
            JsonObject def = defs.getAsJsonObject(key);
            // Without a title, the stripped key is shown as the name.
            String name = def.has("title") ? def.get("title").getAsString() : key;
            String desc = "";
            // Only the object form of description with a text member is read. Any other shape
            // leaves the description empty.
            if (def.has("description") && def.get("description").isJsonObject()
                    && def.getAsJsonObject("description").has("text")) {
                desc = def.getAsJsonObject("description").get("text").getAsString().trim();
            }
            ResourceLocation icon = null;
            // The icon path is description → icon → data → texture. Any missing or wrongly typed
            // link throws a runtime exception inside the chain, which leaves icon null instead of
            // aborting the whole list.
            try {
                icon = ResourceLocation.parse(def.getAsJsonObject("icon")
                        .getAsJsonObject("data").get("texture").getAsString());
            } catch (RuntimeException ignored) {}
            // The tier is the position in the unlock order, clamped to at least 1. Positions 0 and
            // 1 both give tier 1, position 2 gives tier 2, and so on.
            out.add(new Spell(name, desc, icon, Math.max(1, i)));
        }
        return out;
    }

    private static JsonObject read(String path) {
        // The path is absolute on the classpath, and the stream is closed by the
        // try-with-resources block.
        try (InputStream in = ClassData.class.getResourceAsStream(path)) {
            // A resource that does not exist gives null.
            if (in == null) return null;
            return JsonParser.parseReader(new InputStreamReader(in,
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            // Parse errors, I/O errors, and a root that is not a JSON object all end up here as
            // null. Callers therefore only need to check for null.
            return null;
        }
    }
}

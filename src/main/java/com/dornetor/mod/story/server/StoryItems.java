/*
 * Resolves briefing item definitions against the item registry, builds reward stacks, and counts
 * or removes matching items across the main inventory, the offhand and two extra attachment
 * containers. A definition's "item" field may hold one id, a comma list or a "#namespace:tag", and
 * an optional "itemName" narrows matching to stacks whose custom name is equal once colour codes
 * are stripped. count and take share the same matches test and visit slots in the same order, so
 * take can check the total first and then remove without stopping halfway. The same id, list and
 * tag grammar is reused for blocks, entity types and plain keys. pretty, prettyList and
 * customMobLabel turn ids into display text, and entity tags prefixed "fd_mob:" and "fd_owner:"
 * carry a custom mob type and an owner.
 */
package com.dornetor.mod.story.server;

import com.dornetor.mod.inventory.BagExtInventoryAttachmentContainer;
import com.dornetor.mod.inventory.ExtInventoryAttachmentContainer;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Résolution d'items (id + nom personnalisé) + comptage /
 * retrait dans l'inventaire du joueur (inventaire étendu et sac inclus pour les objets
 * de quête). Un briefing peut donner un item « particulier » (prénommé) via
 * {@code item}+{@code itemName}+{@code itemLore} ; alors seul cet objet compte,
 * pas n'importe quel item du même type.
 */
public final class StoryItems {
    private StoryItems() {}

    /**
     * Returns null for null or blank keys. Otherwise the key is trimmed and lower-cased before
     * tryParse, so " Minecraft:Stone " parses the same as "minecraft:stone"; text that is not a
     * valid location also gives null.
     */
    private static ResourceLocation id(String key) {
        if (key == null || key.isBlank()) return null;
        return ResourceLocation.tryParse(key.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Unknown ids come back from the registry as AIR, which is mapped to null here. Comma lists
     * and "#tag" strings do not parse as a single location, so they also give null, and callers
     * treat that null as the signal for the plural or tag path.
     */
    public static Item item(String key) {
        ResourceLocation rl = id(key);
        if (rl == null) return null;
        Item it = BuiltInRegistries.ITEM.get(rl);
        return it == Items.AIR ? null : it;
    }

    /** Stack remis au joueur ; avec {@code itemName} → objet particulier nommé (+ lore). */
    public static ItemStack stack(JsonObject def, int amount) {
        Item it = item(J.str(def, "item"));
        if (it == null) return null;
        // The amount is clamped to at least 1, so a definition with 0 or a negative amount still
        // hands out one item.
        ItemStack s = new ItemStack(it, Math.max(1, amount));
        String name = J.str(def, "itemName");
        // Lore is applied only when a custom name is present; an itemLore without an itemName is
        // ignored.
        if (!name.isBlank()) {
            s.set(DataComponents.CUSTOM_NAME, Component.literal(color(name)));
            String lore = J.str(def, "itemLore");
            if (!lore.isBlank()) {
                // Each '|' separated segment becomes one lore line: "&6Old|&7rusty" gives two
                // coloured lines, "Old" and "rusty".
                s.set(DataComponents.LORE, new ItemLore(Arrays.stream(lore.split("\\|"))
                        .map(l -> Component.literal(color(l.trim()))).toList()));
            }
        }
        return s;
    }

    /** &-codes → § pour les noms/lore d'objets de briefings. */
    private static String color(String s) {
        // Every '&' is replaced, including one that is not followed by a formatting code.
        return s.replace('&', '\u00a7');
    }

    /** Texte nu (sans codes couleur) pour comparaison. */
    private static String plain(String s) {
        // Removes a '§' or '&' followed by a formatting code character, then trims, so "&6Sword "
        // and "§6Sword" both compare as "Sword". A null input gives "" so callers can call isBlank
        // on the result.
        return s == null ? "" : s.replaceAll("[\u00a7&][0-9a-fk-orA-FK-OR]", "").trim();
    }

    /** Libellé d'affichage du livrable : son nom personnalisé s'il existe, sinon son vrai nom. */
    public static String label(JsonObject def) {
        // The custom name wins over the item id and is shown without its colour codes.
        String name = plain(J.str(def, "itemName"));
        if (!name.isBlank()) return name;
        String want = J.str(def, "item");
        // For "a,b" or "#ns:tag" the listed names are joined, falling back to "objet" when the
        // list holds no usable entries.
        return multi(want) ? prettyList(want, "objet") : pretty(want);
    }

    /** L'objectif décrit plusieurs variantes ({@code a,b}) ou un tag ({@code #ns:tag}). */
    private static boolean multi(String want) {
        // A leading "#" is checked after trimming, so " #minecraft:logs" still counts as a tag.
        return want != null && (want.contains(",") || want.trim().startsWith("#"));
    }

    /** Vrai si le stack correspond à l'objectif. Sans nom → tout item du type ; avec → ce seul objet. */
    private static boolean matches(ItemStack stack, JsonObject def, Item item) {
        // Empty slots never match, which keeps count and take from adding or shrinking air stacks.
        if (stack == null || stack.isEmpty()) return false;
        // A null item means the id did not resolve. If the value is not a list or tag either, the
        // match always fails, so a misspelled single id never matches anything.
        if (item == null) {
            // Pluriel / tag : le type doit être une des variantes acceptées.
            String want = J.str(def, "item");
            if (!multi(want) || !itemMatches(want, stack)) return false;
        } else if (!stack.is(item)) {
            return false;
        }
        // Without an itemName any stack of an accepted type matches. With one, an unnamed stack of
        // the right type is rejected.
        String name = J.str(def, "itemName");
        if (name.isBlank()) return true;
        Component custom = stack.get(DataComponents.CUSTOM_NAME);
        // The name check ignores case and colour codes on both sides but must be a full match, not
        // a substring.
        return custom != null && plain(custom.getString()).equalsIgnoreCase(plain(name));
    }

    /** Conteneurs « hors-inventaire » (inventaire étendu + sac). */
    public static List<Container> extras(ServerPlayer p) {
        // New wrapper containers are built on every call; count and take read slots through them.
        return List.of(new ExtInventoryAttachmentContainer(p),
                new BagExtInventoryAttachmentContainer(p));
    }

    /**
     * Sums matching stacks from the main inventory list, then the offhand, then each extra
     * container. The main list does not include armour slots, so worn items are not counted.
     */
    public static int count(ServerPlayer p, JsonObject def) {
        Item item = item(J.str(def, "item"));
        int n = 0;
        for (ItemStack s : p.getInventory().items) if (matches(s, def, item)) n += s.getCount();
        ItemStack off = p.getOffhandItem();
        if (matches(off, def, item)) n += off.getCount();
        for (Container c : extras(p))
            for (int i = 0; i < c.getContainerSize(); i++) {
                ItemStack s = c.getItem(i);
                if (matches(s, def, item)) n += s.getCount();
            }
        return n;
    }

    /** Retire {@code amount} items correspondants. Retourne false si impossible (aucun retrait). */
    public static boolean take(ServerPlayer p, JsonObject def, int amount) {
        // Running count first means an order that cannot be filled returns false before any stack
        // is touched, so no partial removal happens.
        if (count(p, def) < amount) return false;
        Item item = item(J.str(def, "item"));
        int left = amount;
        // Removal runs through the same slots in the same order as count. For example, with 3 in
        // the main inventory, 2 in the offhand and an amount of 4, it takes 3 and then 1.
        for (ItemStack s : p.getInventory().items) {
            if (left <= 0) break;
            if (!matches(s, def, item)) continue;
            int t = Math.min(left, s.getCount());
            s.shrink(t);
            left -= t;
        }
        // The offhand is only touched when the main inventory did not cover the amount.
        if (left > 0) {
            ItemStack off = p.getOffhandItem();
            if (matches(off, def, item)) {
                int t = Math.min(left, off.getCount());
                off.shrink(t);
                left -= t;
            }
        }
        // The extra containers are drained last, and removeItem's returned stack size is what
        // reduces the remainder.
        for (Container c : extras(p))
            for (int i = 0; i < c.getContainerSize() && left > 0; i++) {
                ItemStack s = c.getItem(i);
                // The requested amount is capped at the slot's count so that the remainder cannot
                // go negative.
                if (matches(s, def, item)) left -= c.removeItem(i, Math.min(left, s.getCount())).getCount();
            }
        // Both menus are synced so that an open container screen also shows the shrunk stacks.
        p.inventoryMenu.broadcastChanges();
        p.containerMenu.broadcastChanges();
        return true;
    }

    /** Donne un item au joueur (dépôt si inventaire plein). */
    public static void give(ServerPlayer p, ItemStack stack) {
        // add places what fits and leaves any remainder in the stack. Whatever could not be placed
        // is dropped at the player, so the reward is never lost.
        if (!p.getInventory().add(stack) || !stack.isEmpty()) p.drop(stack, false);
    }

    private static String typeKey(Entity e) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString();
    }

    /** Vrai si l'entité correspond à la définition d'objectif d'un briefing (type + nom). */
    public static boolean entityMatches(Entity victim, JsonObject obj) {
        // An empty "entity" accepts any type. Otherwise the id, list or suffix rules of anyOf
        // apply, and tags never match here.
        String want = J.str(obj, "entity").toLowerCase(Locale.ROOT);
        String type = typeKey(victim);
        boolean typeOk = want.isBlank() || anyOf(want, type);
        if (!typeOk) return false;
        // Filtre de nom : le nom affiché (sans codes couleur) doit contenir le nom demandé.
        String name = J.str(obj, "name").toLowerCase(Locale.ROOT);
        if (name.isBlank()) return true;
        Component custom = victim.getCustomName();
        // This is a case-insensitive substring test on the display name after stripping '§' pairs.
        // The wanted name is lower-cased but keeps any '&' codes, and an entity with no custom
        // name fails whenever a name is required.
        return custom != null && custom.getString().toLowerCase(Locale.ROOT)
                .replaceAll("§.", "").contains(name);
    }

    /**
     * Correspondance pluriel : {@code want} peut être un identifiant seul, une liste séparée par
     * des virgules ({@code a:b,c:d}) ou un tag ({@code #ns:tag}). Sans objectif → vrai.
     */
    public static boolean anyOf(String want, String key) {
        // Blank means "no constraint". The key is lower-cased so that mixed-case ids still
        // compare.
        if (want == null || want.isBlank()) return true;
        String k = key.toLowerCase(Locale.ROOT);
        for (String raw : want.split(",")) {
            String w = raw.trim().toLowerCase(Locale.ROOT);
            if (w.isEmpty()) continue;
            if (w.startsWith("#")) continue; // tags : gérés via blockMatches/itemMatches
            // The suffix rule lets a bare path match any namespace: "cow" matches "minecraft:cow"
            // because the key ends with ":cow". Tag entries are skipped here and return false
            // unless another entry matches.
            if (w.equals(k) || k.endsWith(":" + w)) return true; // correspondance exacte / suffixe
        }
        return false;
    }

    /**
     * Même principe pour un état de bloc : identifiant(s) OU tag ({@code #ns:tag}).
     */
    public static boolean blockMatches(String want, BlockState state) {
        if (want == null || want.isBlank()) return true;
        // Ids and suffixes are tried first. Only when none match is each "#ns:tag" entry parsed
        // and tested against the block's tags; tag names that do not parse are skipped.
        if (anyOf(want, BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString())) return true;
        for (String raw : want.split(",")) {
            String w = raw.trim().toLowerCase(Locale.ROOT);
            var rl = w.startsWith("#") ? ResourceLocation.tryParse(w.substring(1)) : null;
            if (rl != null && state.is(TagKey.create(Registries.BLOCK, rl))) return true;
        }
        return false;
    }

    /** Correspondance simple (clé de cueillette etc.) : pluriel autorisé, vide = tout accepté. */
    public static boolean keyMatches(String want, String key) {
        // Used for custom node ids rather than registry ids, so only the id, list and suffix rules
        // apply and tag entries never match.
        return want == null || want.isBlank() || anyOf(want, key);
    }

    /**
     * Même principe pour un stack de quête : identifiant(s)/pluriel OU tag
     * ({@code #ns:tag} — ex. #minecraft:planks = toutes les planches). Vide = tout accepté.
     */
    public static boolean itemMatches(String want, ItemStack s) {
        if (want == null || want.isBlank()) return true;
        if (s == null || s.isEmpty()) return false;
        // Same two-stage test as blockMatches, for item tags. For example,
        // "#minecraft:planks,stick" accepts any plank through the tag or minecraft:stick through
        // the suffix. An empty stack fails unless the constraint is blank.
        if (anyOf(want, BuiltInRegistries.ITEM.getKey(s.getItem()).toString())) return true;
        for (String raw : want.split(",")) {
            String w = raw.trim().toLowerCase(Locale.ROOT);
            var rl = w.startsWith("#") ? ResourceLocation.tryParse(w.substring(1)) : null;
            if (rl != null && s.is(TagKey.create(Registries.ITEM, rl))) return true;
        }
        return false;
    }

    /** Correspondance de type par entité : pluriel autorisé, vide = tout accepté. */
    public static boolean entityTypeMatches(String want, Entity e) {
        return want == null || want.isBlank() || anyOf(want, typeKey(e));
    }

    /** Liste jolie d'objectifs pluriels ({@code a,b} → « A, B »), avec fallback si vide. */
    public static String prettyList(String ids, String fallback) {
        // A blank list or one made only of commas and spaces gives the fallback.
        if (ids == null || ids.isBlank()) return fallback;
        StringBuilder sb = new StringBuilder();
        for (String raw : ids.split(",")) {
            String w = raw.trim();
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(", ");
            // The '#' is dropped before prettifying, so "#minecraft:planks" shows as the
            // prettified tag path rather than with the hash.
            sb.append(w.startsWith("#") ? pretty(w.substring(1)) : pretty(w));
        }
        return sb.length() == 0 ? fallback : sb.toString();
    }

    /** Noms affichés des mobs custom, par identifiant de type. */
    private static final Map<String, String> CUSTOM_MOBS = Map.ofEntries(
            Map.entry("skeleton_grunt", "Squelette"),
            Map.entry("skeleton_archer", "Squelette archer"),
            Map.entry("skeleton_bandit", "Squelette bandit"),
            Map.entry("skeleton_mage", "Squelette mage"),
            Map.entry("skeleton_shield_bearer", "Squelette porte-bouclier"),
            Map.entry("skeleton_warrior", "Squelette guerrier"),
            Map.entry("necromancer", "Nécromancien"),
            Map.entry("shroomling", "Shroomling"));

    /** Libellé d'objectif pluriel de mobs custom ({@code a,b} → « A / B »). */
    public static String customMobLabel(String ids) {
        // Entries are joined with " / " and looked up by exact trimmed id, for example
        // "skeleton_archer,necromancer" gives "Squelette archer / Nécromancien". Ids not in the
        // table fall back to pretty.
        StringBuilder sb = new StringBuilder();
        for (String raw : ids.split(",")) {
            String id = raw.trim();
            if (id.isEmpty()) continue;
            if (sb.length() > 0) sb.append(" / ");
            sb.append(CUSTOM_MOBS.getOrDefault(id, pretty(id)));
        }
        return sb.toString();
    }

    /** Vrai si le nom d'affichage correspond à l'un des mobs custom listés (insensible au § et au « Nv.N »). */
    public static boolean customMobName(String ids, String customName) {
        // Strips '§' pairs and a trailing level suffix before comparing, so "§cSquelette mage
        // Nv.12" becomes "Squelette mage". Only ids present in CUSTOM_MOBS can match, and the
        // comparison ignores case.
        String n = customName.replaceAll("§.", "").replaceAll("\\s+Nv\\.\\d+$", "").trim();
        for (String raw : ids.split(",")) {
            String label = CUSTOM_MOBS.get(raw.trim());
            if (label != null && label.equalsIgnoreCase(n)) return true;
        }
        return false;
    }

    /** Type de mob custom porté par une entité (tag {@code fd_mob:…}), sinon {@code null}. */
    public static String mobType(Entity e) {
        // Returns the text after the 7-character "fd_mob:" prefix of the first such tag.
        for (String t : e.getTags())
            if (t.startsWith("fd_mob:")) return t.substring(7);
        return null;
    }

    /** Propriétaire custom d'une entité (tag {@code fd_owner:<uuid>}) ou null. */
    public static UUID mobOwner(Entity e) {
        for (String t : e.getTags())
            if (t.startsWith("fd_owner:"))
                try {
                    // The 9-character "fd_owner:" prefix is removed. A malformed UUID is skipped
                    // and the search moves on to the next tag.
                    return UUID.fromString(t.substring(9));
                } catch (Exception ignored) {
                }
        return null;
    }

    /** Nom d'item lisible (pour les objectifs) : nom localisé, sinon id prettifié. */
    public static String pretty(String key) {
        // Blank keys are shown as "?".
        if (key == null || key.isBlank()) return "?";
        Item it = item(key);
        if (it != null) {
            String d = it.getDescription().getString();
            // The translated description is used only when it differs from the raw translation
            // key, meaning a translation was found.
            if (!d.equals(it.getDescriptionId())) return d;
        }
        // The fallback drops the namespace, splits on '_' and '/', and capitalises each word:
        // "minecraft:oak_log" gives "Oak Log".
        String path = key.contains(":") ? key.substring(key.indexOf(':') + 1) : key;
        StringBuilder sb = new StringBuilder();
        for (String w : path.split("[_/]")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }
}

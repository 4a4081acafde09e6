/*
 * Holds the material cost of each ship upgrade, keyed by target plan, and checks or deducts those
 * materials from a player's inventory. The static block fills COST once when the class loads. cost
 * looks up a plan, missing compares each part against have to list shortfalls, missingMessage
 * turns that list into chat text, and consume removes the items. consume deducts only what it
 * finds and reports nothing itself; missing is where a shortfall shows.
 */
package com.dornetor.mod.ship;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Coût en matériaux des améliorations de navire, par plan cible.
 */
public final class ShipUpgrades {

    private ShipUpgrades() {
    }

    public record Part(String id, int count) {
        public Item item() {
            // An id without a namespace gets foxdeathmod, so pulley becomes foxdeathmod:pulley
            // while a namespaced id is kept as is. An id that cannot be parsed gives AIR.
            ResourceLocation rl = ResourceLocation.tryParse(id.contains(":") ? id : "foxdeathmod:" + id);
            return rl == null ? Items.AIR : BuiltInRegistries.ITEM.get(rl);
        }
    }

    /** Coût par plan cible ; un plan absent ne coûte rien. */
    private static final Map<String, List<Part>> COST = new LinkedHashMap<>();

    static {
        // After the plan id come alternating item ids and counts, for example four steel_plate,
        // one helm_mechanism and four dried_beam_t1.
        cost("peche_2", "steel_plate", 4, "helm_mechanism", 1, "dried_beam_t1", 4);
        cost("peche_3", "anchor_winch", 1, "reinforced_rope", 2, "reinforced_cloth", 2);
        cost("sloop_2", "sail_winch", 1, "pulley", 2, "reinforced_cloth", 4, "dried_planks_t1", 8);
        cost("sloop_3", "cannon_mechanism", 2, "tempered_steel_plate", 6, "tanned_leather_t2", 4);
        cost("brigantine_2", "sail_winch", 2, "anchor_winch", 1, "reinforced_cloth", 8, "dried_beam_t2", 8);
        cost("brigantine_3", "helm_mechanism", 1, "cannon_mechanism", 2, "electrum_plate", 8, "scaled_plate_t3", 4);
    }

    private static void cost(String plan, Object... pairs) {
        List<Part> l = new ArrayList<>();
        // The loop steps by two and ignores an odd trailing element. Each count must be an Integer
        // or the cast throws. The list is stored as an unmodifiable copy.
        for (int i = 0; i + 1 < pairs.length; i += 2)
            l.add(new Part((String) pairs[i], (Integer) pairs[i + 1]));
        COST.put(plan, List.copyOf(l));
    }

    public static List<Part> cost(String planId) {
        // A null or unlisted plan gives an empty list, so missing then reports nothing and consume
        // removes nothing.
        return planId == null ? List.of() : COST.getOrDefault(planId, List.of());
    }

    /** Combien d'un objet le joueur porte (inventaire + main secondaire). */
    public static int have(Player p, Item it) {
        // AIR short-circuits to 0, so a part whose id did not resolve always shows as missing in
        // full. Only main-inventory and offhand slots are counted.
        if (it == Items.AIR) return 0;
        int n = 0;
        Inventory inv = p.getInventory();
        for (ItemStack s : inv.items) if (s.is(it)) n += s.getCount();
        for (ItemStack s : inv.offhand) if (s.is(it)) n += s.getCount();
        return n;
    }

    /** Ce qu'il manque au joueur pour le plan demandé (vide = tout y est). */
    public static List<Part> missing(Player p, String planId) {
        List<Part> out = new ArrayList<>();
        for (Part pt : cost(planId)) {
            int h = have(p, pt.item());
            // Only the shortfall is listed. For example, needing 4 steel_plate while holding 1
            // gives Part(steel_plate, 3).
            if (h < pt.count()) out.add(new Part(pt.id(), pt.count() - h));
        }
        return out;
    }

    /** Paie les matériaux du plan cible. */
    static void consume(Player p, String planId) {
        Inventory inv = p.getInventory();
        for (Part pt : cost(planId)) {
            Item it = pt.item();
            int left = pt.count();
            // Main-inventory stacks are used before the offhand. The break leaves only the inner
            // loop, so the offhand loop repeats the left check on each stack and takes nothing
            // once the part is paid.
            for (List<ItemStack> l : List.of(inv.items, inv.offhand))
                for (ItemStack s : l) {
                    if (left <= 0) break;
                    if (!s.is(it)) continue;
                    int k = Math.min(left, s.getCount());
                    s.shrink(k);
                    left -= k;
                }
        }
        // The inventory is marked changed once, after every part has been deducted.
        inv.setChanged();
    }

    /** «Il manque X, va voir le capitaine.» */
    static Component missingMessage(List<Part> miss) {
        MutableComponent c = Component.literal("§cIl manque ");
        for (int i = 0; i < miss.size(); i++) {
            Part pt = miss.get(i);
            // A separator precedes every part but the first. A part whose item did not resolve
            // shows its raw id instead of a translated name.
            if (i > 0) c.append(Component.literal("§7, "));
            var it = pt.item();
            c.append(Component.literal("§f" + pt.count() + "× "))
                    .append(it == Items.AIR ? Component.literal(pt.id()) : it.getDescription());
        }
        return c.append(Component.literal(" §7— va voir " + NPC + ", " + NPC_WHERE));
    }

    /** Le capitaine des améliorations et où le trouver. */
    public static final String NPC = "le capitaine D'artagnan";
    public static final String NPC_WHERE = "au port";
}

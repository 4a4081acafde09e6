/*
 * Swaps crafted class armour for the variant that matches the player's active class, and awards
 * job experience for each craft. classArmor works on registry ids of the form metal_class_piece:
 * when the active class is the paired variant, it rebuilds the stack under that variant's id and
 * keeps the count and components. onCrafted scans the crafting grid, counts plates, forged ingots,
 * magic cloth and leathers, and passes smithing, tailoring and leatherworking experience to
 * SurvieJobs. The two methods share no state and can be called in any order.
 */
package com.dornetor.mod.mining;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.gear.PlayerClass;
import com.dornetor.mod.server.survie.SurvieJobs;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Crafting : les armures de classe s'ajustent à la classe active du joueur,
 *  et la forge, le tailleur et l'atelier de cuir gagnent de l'expérience à
 *  chaque pièce assemblée. */
public final class ForgeCrafting {
    private ForgeCrafting() {}

    /** {fer|or|diamant|netherite}_{classe}_{pièce}. Le pattern filtre avant même de
     *  regarder la classe du joueur. */
    private static final Pattern CRAFTED = Pattern.compile(
            "(iron|gold|diamond|netherite)_(warrior|mage|assassin)_(helmet|chestplate|leggings|boots)");

    /** Remplace la pièce par son homologue de la classe active (paladin, clerc,
     *  archer), en gardant quantité et composants ; sinon rend la pile telle quelle. */
    public static ItemStack classArmor(ItemStack stack, Player player) {
        // Empty stacks and null players come back untouched, so any result slot can be passed in
        // safely.
        if (stack.isEmpty() || player == null) return stack;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Only items registered under the foxdeathmod namespace are considered; items from any
        // other namespace with a similar path stay as they are.
        if (!"foxdeathmod".equals(id.getNamespace())) return stack;
        Matcher m = CRAFTED.matcher(id.getPath());
        // matches() requires the whole path to fit, so "iron_warrior_helmet" matches but any path
        // with an extra prefix or suffix does not.
        if (!m.matches()) return stack;
        PlayerClass cls = PlayerClass.active(player);
        // Each base class has exactly one counterpart, used only when the active class is that
        // counterpart. "diamond_mage_boots" crafted by a CLERC becomes "diamond_cleric_boots". A
        // warrior piece crafted by a CLERC stays a warrior piece.
        String other = switch (m.group(2)) {
            case "warrior" -> cls == PlayerClass.PALADIN ? "paladin" : null;
            case "mage"    -> cls == PlayerClass.CLERC   ? "cleric"  : null;
            case "assassin"-> cls == PlayerClass.ARCHER  ? "archer"  : null;
            default -> null;
        };
        if (other == null) return stack;
        Item pal = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(
                "foxdeathmod", m.group(1) + "_" + other + "_" + m.group(3)));
        // The item registry returns AIR for an unknown id, so a missing counterpart leaves the
        // original stack in place instead of producing air.
        if (pal == Items.AIR) return stack;
        ItemStack out = new ItemStack(pal, stack.getCount());
        // The crafted stack's component patch is re-applied so that its data carries over to the
        // swapped item.
        out.applyComponents(stack.getComponentsPatch());
        return out;
    }

    /* ─── Événement : crafting ──────────────────────────────────────────── */

    private static Set<Item> plates() { return Set.of(FoxItems.STEEL_PLATE.get(),
            FoxItems.MANGANESE_STEEL_PLATE.get(), FoxItems.TEMPERED_STEEL_PLATE.get(),
            FoxItems.ELECTRUM_PLATE.get()); }
    /**
     * Like the other sets here, it is rebuilt from the FoxItems suppliers on every call, so each
     * craft resolves the current items.
     */
    private static Set<Item> forgedIngots() { return Set.of(FoxItems.STEEL_INGOT.get(),
            FoxItems.MANGANESE_STEEL_INGOT.get(), FoxItems.ELECTRUM_INGOT.get()); }
    private static Set<Item> magicCloth() { return Set.of(FoxItems.MAGIC_CLOTH_T1.get(),
            FoxItems.MAGIC_CLOTH_T2.get(), FoxItems.MAGIC_CLOTH_T3.get()); }
    private static Set<Item> leathers() { return Set.of(FoxItems.TANNED_LEATHER_T1.get(),
            FoxItems.REINFORCED_LEATHER_T2.get(), FoxItems.SCALED_PLATE_T3.get()); }

    public static void onCrafted(PlayerEvent.ItemCraftedEvent e) {
        // Experience is only granted to server players; any other entity returns before the grid
        // is read.
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        Container grid = e.getInventory();
        int plates = 0, ingots = 0, cloth = 0, leather = 0;
        Set<Item> pl = plates(), ing = forgedIngots(), mc = magicCloth(), le = leathers();
        // Slots are counted, not items: a non-empty slot counts once whatever its stack size.
        // Because of the else-if chain, an item counts only in the first set that contains it.
        for (int i = 0; i < grid.getContainerSize(); i++) {
            ItemStack s = grid.getItem(i);
            if (s.isEmpty()) continue;
            if (pl.contains(s.getItem())) plates++;
            else if (ing.contains(s.getItem())) ingots++;
            else if (mc.contains(s.getItem())) cloth++;
            else if (le.contains(s.getItem())) leather++;
        }
        // Integer division drops odd ingots. One plate and three ingots give 2 + 3/2 = 3 smithing
        // experience, and a single ingot alone gives 0.
        int xp = plates * 2 + ingots / 2;     // une plaque rapporte 2, un lingot 1/2
        if (xp > 0) SurvieJobs.add(p, SurvieJobs.Job.SMITHING, xp);
        // Each magic-cloth slot is worth 3 tailoring experience; leather slots below earn the same
        // rate for leatherworking.
        if (cloth > 0) SurvieJobs.add(p, SurvieJobs.Job.TAILORING, cloth * 3);
        if (leather > 0) SurvieJobs.add(p, SurvieJobs.Job.LEATHERWORKING, leather * 3);
    }
}

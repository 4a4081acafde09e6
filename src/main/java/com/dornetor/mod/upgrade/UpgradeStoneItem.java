/*
 * Upgrade stone carrying the gear kind and stone tier that GearUpgrade.check compares against the
 * piece in the altar, plus a tooltip built from the same tables.
 */
package com.dornetor.mod.upgrade;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Pierre d'amélioration de rareté : catalyseur posé à côté de l'objet dans l'autel. */
public class UpgradeStoneItem extends Item {
    /**
     * Must equal the piece's kind for check to accept this stone.
     */
    public final GearUpgrade.Kind kind;
    /** Tier de la pierre : détermine quels tiers d'objets elle peut améliorer. */
    public final int tier;

    public UpgradeStoneItem(GearUpgrade.Kind kind, int tier, Properties props) {
        super(props);
        this.kind = kind;
        this.tier = tier;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> out, TooltipFlag flag) {
        // Uses the same clamped table as check: a tier-1 stone reads "de tier 1-2", a tier-2 stone
        // "de tier 3".
        int a = GearUpgrade.minTier(tier), b = GearUpgrade.maxTier(tier);
        String tiers = a == b ? "de tier " + a : "de tier " + a + "-" + b;
        String piece = kind == GearUpgrade.Kind.WEAPON ? "une arme Zrikons " : "une pièce d'armure Zrikons ";
        out.add(Component.literal("À l'autel d'amélioration : fait monter d'une").withStyle(ChatFormatting.GOLD));
        out.add(Component.literal("rareté " + piece + tiers).withStyle(ChatFormatting.GOLD));
        // The essence range is the costs at rarities 0 and 4, shown as "4 à 64" with the default
        // table.
        out.add(Component.literal("Avec de l'essence de monstre ("
                + GearUpgrade.essenceCost(0) + " à " + GearUpgrade.essenceCost(4) + " selon la rareté)").withStyle(ChatFormatting.GRAY));
        out.add(Component.literal("Brut → Commun → … → Légendaire").withStyle(ChatFormatting.DARK_GRAY));
    }
}

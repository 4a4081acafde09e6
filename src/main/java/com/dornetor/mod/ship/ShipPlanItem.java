/*
 * Holds a ship plan id and shows that plan's details in the tooltip. planOf picks the id for a
 * stack: it prefers a known id stored under PLAN_KEY in the stack's custom data, and otherwise
 * falls back to the item's own plan. The tooltip looks that id up in ShipPlans and lists the
 * level, block count, crew and an upgrade hint.
 */
package com.dornetor.mod.ship;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

/**
 * Un plan de bateau. Un niveau amélioré garde l'identifiant de son plan dans
 * le composant {@code CUSTOM_DATA} ; sans ce champ (ou s'il est inconnu), on
 * retombe sur le plan de base de l'objet.
 */
public class ShipPlanItem extends Item {

    public final String plan;

    public ShipPlanItem(String plan, Properties props) {
        super(props);
        this.plan = plan;
    }

    public static final String PLAN_KEY = "FoxPlan";

    /** L'identifiant du plan d'un item, en tenant compte des niveaux. */
    public static String planOf(ItemStack stack) {
        // Any other item returns null, and ShipPlans.get(null) then finds no plan.
        if (!(stack.getItem() instanceof ShipPlanItem item)) return null;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data != null) {
            CompoundTag tag = data.copyTag();
            // A stored id that ShipPlans does not know is ignored, so a stale or mistyped value
            // still yields the item's base plan.
            if (tag.contains(PLAN_KEY) && ShipPlans.get(tag.getString(PLAN_KEY)) != null) {
                return tag.getString(PLAN_KEY);
            }
        }
        return item.plan;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tip, TooltipFlag flag) {
        ShipPlans.Plan p = ShipPlans.get(planOf(stack));
        if (p != null) {
            if (p.level() > 1) tip.add(Component.literal("§6Niveau " + p.level() + " §7(amélioré)"));
            tip.add(Component.literal("§7" + p.blocks().size() + " blocs à poser · " + p.crew() + " personnes à bord au plus"));
            // The upgrade line appears for a base plan that has a next level, or for any level
            // above 1; the chaloupe (next null, level 1) gets none.
            if (p.next() != null || p.level() > 1) {
                tip.add(Component.literal("§7Améliorable au poste : 3 niveaux, à partir du tier " + p.tier()));
            }
        }
        tip.add(Component.literal("§7Clic droit sur un poste d'amarrage"));
    }
}

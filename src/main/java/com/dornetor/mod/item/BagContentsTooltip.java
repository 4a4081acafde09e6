package com.dornetor.mod.item;

import java.util.List;

import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

/** Tooltip data carrying the bag contents. */
public record BagContentsTooltip(List<ItemStack> items) implements TooltipComponent {
}

/*
 * Immutable record of the thirteen extended inventory stacks, serialized as a plain list with the
 * optional item stack codec. A decoded list may have any length: get treats missing entries as
 * empty, and withSlot copies the list, pads it with empty stacks through the target slot and
 * returns a new record.
 */
package com.dornetor.mod.attachment;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Contents of the 13 extended inventory slots.
 */
public record ExtInventoryData(List<ItemStack> slots) {

    public static final int COUNT = 13;

    public static final Codec<ExtInventoryData> CODEC =
      ItemStack.OPTIONAL_CODEC.listOf().xmap(ExtInventoryData::new, ExtInventoryData::slots);

    public static ExtInventoryData empty() {
        List<ItemStack> list = new ArrayList<>(COUNT);
        for (int i = 0; i < COUNT; i++) list.add(ItemStack.EMPTY);
        return new ExtInventoryData(list);
    }

    public ItemStack get(int slot) {
        return (slot >= 0 && slot < slots.size()) ? slots.get(slot) : ItemStack.EMPTY;
    }

    public ExtInventoryData withSlot(int slot, ItemStack stack) {
        // Indices outside 0 to 12 are ignored.
        if (slot < 0 || slot >= COUNT) return this;
        List<ItemStack> copy = new ArrayList<>(slots);
        while (copy.size() <= slot) copy.add(ItemStack.EMPTY);
        copy.set(slot, stack);
        return new ExtInventoryData(copy);
    }
}

/*
 * Immutable record of the two bag slots, serialized as a plain list with the optional item stack
 * codec. A decoded list may have any length: get treats missing entries as empty, and withSlot
 * copies the list, pads it with empty stacks through the target slot and returns a new record.
 */
package com.dornetor.mod.attachment;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Items equipped in the two bag slots (bag 0 and bag 1).
 */
public record BagEquipData(List<ItemStack> slots) {

    public static final int COUNT = 2;

    public static final Codec<BagEquipData> CODEC =
      ItemStack.OPTIONAL_CODEC.listOf().xmap(BagEquipData::new, BagEquipData::slots);

    public static BagEquipData empty() {
        List<ItemStack> list = new ArrayList<>(COUNT);
        for (int i = 0; i < COUNT; i++) list.add(ItemStack.EMPTY);
        return new BagEquipData(list);
    }

    public ItemStack get(int slot) {
        return (slot >= 0 && slot < slots.size()) ? slots.get(slot) : ItemStack.EMPTY;
    }

    public BagEquipData withSlot(int slot, ItemStack stack) {
        // Indices outside 0 to 1 are ignored and return this unchanged.
        if (slot < 0 || slot >= COUNT) return this;
        List<ItemStack> copy = new ArrayList<>(slots);
        while (copy.size() <= slot) copy.add(ItemStack.EMPTY);
        copy.set(slot, stack);
        return new BagEquipData(copy);
    }
}

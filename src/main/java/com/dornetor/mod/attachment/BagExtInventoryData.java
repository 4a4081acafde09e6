/*
 * Holds the extra slots of both bags as one flat list of 48 stacks: bag 0 uses slots 0 to 23 and
 * bag 1 uses slots 24 to 47. Changes go through withSlot, which returns a new record. The codec
 * rewrites the older 32-slot layout when it loads.
 */
package com.dornetor.mod.attachment;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** Contenu des deux sacs, 24 slots par sac. */
public record BagExtInventoryData(List<ItemStack> slots) {
    public static final int PER_BAG = 24;
    // Ancien format : 16 slots par sac
    private static final int OLD_PER_BAG = 16;
    public static final int COUNT = PER_BAG + PER_BAG;

    // Codec tolérant : les listes à l'ancien format (2 × 16) sont étalées,
    // chaque sac gardant son contenu au début de ses 24 slots
    public static final Codec<BagExtInventoryData> CODEC =
            ItemStack.OPTIONAL_CODEC.listOf().xmap(BagExtInventoryData::load, BagExtInventoryData::slots);

    /**
     * Only a list of exactly 32 entries is treated as the old layout. For example, old slot 19
     * (bag 1, index 3) moves to 1 × 24 + 3 = 27. Lists of any other size are kept as they are.
     */
    private static BagExtInventoryData load(List<ItemStack> list) {
        if (list.size() != 2 * OLD_PER_BAG) return new BagExtInventoryData(new ArrayList<>(list));
        List<ItemStack> out = new ArrayList<>(empty().slots());
        for (int b = 0; b < 2; b++)
            for (int i = 0; i < OLD_PER_BAG; i++)
                out.set(b * PER_BAG + i, list.get(b * OLD_PER_BAG + i));
        return new BagExtInventoryData(out);
    }

    public static BagExtInventoryData empty() {
        List<ItemStack> list = new ArrayList<>(COUNT);
        for (int i = 0; i < COUNT; i++) list.add(ItemStack.EMPTY);
        return new BagExtInventoryData(list);
    }

    public ItemStack get(int slot) {
        return slot >= 0 && slot < slots.size() ? slots.get(slot) : ItemStack.EMPTY;
    }

    /**
     * Slots outside 0 to 47 are ignored. A shorter stored list is first padded with empty stacks
     * up to the target slot.
     */
    public BagExtInventoryData withSlot(int slot, ItemStack stack) {
        if (slot < 0 || slot >= COUNT) return this;
        List<ItemStack> copy = new ArrayList<>(slots);
        while (copy.size() <= slot) copy.add(ItemStack.EMPTY);
        copy.set(slot, stack);
        return new BagExtInventoryData(copy);
    }
}

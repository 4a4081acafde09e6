/*
 * Immutable record of three accessory stacks, a neck slot and two ring slots, serialized by field
 * name with the optional item stack codec. Index 0 is the neck and 1 and 2 are the rings, in both
 * get and withSlot.
 */
package com.dornetor.mod.attachment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.item.ItemStack;

public record EquipmentData(ItemStack neck, ItemStack ring1, ItemStack ring2) {

    public static final EquipmentData EMPTY = new EquipmentData(ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY);

    public static final Codec<EquipmentData> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            ItemStack.OPTIONAL_CODEC.fieldOf("neck").forGetter(EquipmentData::neck),
            ItemStack.OPTIONAL_CODEC.fieldOf("ring1").forGetter(EquipmentData::ring1),
            ItemStack.OPTIONAL_CODEC.fieldOf("ring2").forGetter(EquipmentData::ring2)
    ).apply(inst, EquipmentData::new));

    public ItemStack get(int slot) {
        return switch (slot) {
            case 0 -> neck;
            case 1 -> ring1;
            case 2 -> ring2;
            // Indices outside 0 to 2 read as the empty stack.
            default -> ItemStack.EMPTY;
        };
    }

    public EquipmentData withSlot(int slot, ItemStack stack) {
        return switch (slot) {
            case 0 -> new EquipmentData(stack, ring1, ring2);
            case 1 -> new EquipmentData(neck, stack, ring2);
            case 2 -> new EquipmentData(neck, ring1, stack);
            // Out-of-range writes return this instance unchanged.
            default -> this;
        };
    }
}

/*
 * Immutable set of four cosmetic armor stacks (head, chest, legs, feet), with a named-field codec
 * for saving and a stream codec for network sync. Slots are addressed by index 0 to 3 through get
 * and withSlot, which map each index to the same record component.
 */
package com.dornetor.mod.attachment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public record CosmeticArmorData(ItemStack helmet, ItemStack chest, ItemStack legs, ItemStack boots) {

    /**
     * Starting value with every slot holding the empty stack.
     */
    public static final CosmeticArmorData EMPTY =
            new CosmeticArmorData(ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY);

    // Disk codec.
    public static final Codec<CosmeticArmorData> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            ItemStack.OPTIONAL_CODEC.fieldOf("helmet").forGetter(CosmeticArmorData::helmet),
            ItemStack.OPTIONAL_CODEC.fieldOf("chest").forGetter(CosmeticArmorData::chest),
            ItemStack.OPTIONAL_CODEC.fieldOf("legs").forGetter(CosmeticArmorData::legs),
            ItemStack.OPTIONAL_CODEC.fieldOf("boots").forGetter(CosmeticArmorData::boots)
    ).apply(inst, CosmeticArmorData::new));

    // STREAM_CODEC requis par `.sync(...)`.
    public static final StreamCodec<RegistryFriendlyByteBuf, CosmeticArmorData> STREAM_CODEC = StreamCodec.composite(
            ItemStack.OPTIONAL_STREAM_CODEC, CosmeticArmorData::helmet,
            ItemStack.OPTIONAL_STREAM_CODEC, CosmeticArmorData::chest,
            ItemStack.OPTIONAL_STREAM_CODEC, CosmeticArmorData::legs,
            ItemStack.OPTIONAL_STREAM_CODEC, CosmeticArmorData::boots,
            CosmeticArmorData::new
    );

    /**
     * Slot index: 0=head,1=chest,2=legs,3=feet.
     */
    public ItemStack get(int slot) {
        // Any index other than 0 to 3 reads as the empty stack instead of throwing.
        return switch (slot) {
            case 0 -> helmet;
            case 1 -> chest;
            case 2 -> legs;
            case 3 -> boots;
            default -> ItemStack.EMPTY;
        };
    }

    /**
     * Returns a copy with one slot replaced and the other three components carried over, so
     * withSlot(2, stack) gives a record whose legs is stack and whose helmet, chest and boots are
     * unchanged.
     */
    public CosmeticArmorData withSlot(int slot, ItemStack stack) {
        return switch (slot) {
            case 0 -> new CosmeticArmorData(stack, chest, legs, boots);
            case 1 -> new CosmeticArmorData(helmet, stack, legs, boots);
            case 2 -> new CosmeticArmorData(helmet, chest, stack, boots);
            case 3 -> new CosmeticArmorData(helmet, chest, legs, stack);
            // Unknown indices return this same instance with nothing replaced.
            default -> this;
        };
    }
}

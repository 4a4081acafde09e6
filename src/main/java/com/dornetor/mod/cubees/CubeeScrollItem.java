/*
 * An item whose identity is a single custom-data string: of writes an enchant id under TAG and
 * typeOf reads it back. getName and the tooltip both take their text from that lookup. random
 * makes a scroll for a uniformly chosen active enchant.
 */
package com.dornetor.mod.cubees;

import com.dornetor.mod.FoxItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

/** Parchment carrying one Cubee enchant, stored in the stack's custom data. */
public class CubeeScrollItem extends Item {
    /**
     * Key under which the enchant id is stored; changing it leaves existing scrolls unreadable by
     * typeOf.
     */
    public static final String TAG = "elvania:cubee_enchant";

    public CubeeScrollItem(Properties props) {
        super(props);
    }

    public static ItemStack of(CubeeEnchant e) {
        ItemStack stack = new ItemStack(FoxItems.CUBEE_SCROLL.get());
        CompoundTag tag = new CompoundTag();
        tag.putString(TAG, e.id);
        // The tag holds only this key and replaces whatever custom data the new stack had.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /**
     * Each active enchant has the same 1/n chance; ACTIVE must not be empty, because nextInt(0)
     * throws.
     */
    public static ItemStack random(RandomSource rnd) {
        // Random among combat enchants (the gathering branch is retired)
        return of(CubeeEnchant.ACTIVE.get(rnd.nextInt(CubeeEnchant.ACTIVE.size())));
    }

    public static CubeeEnchant typeOf(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // copyTag reads from a copy, so the stack is never changed; a stored id that matches no
        // constant also gives null.
        return data == null ? null : CubeeEnchant.byId(data.copyTag().getString(TAG));
    }

    @Override
    public Component getName(ItemStack stack) {
        CubeeEnchant e = typeOf(stack);
        return Component.literal(e == null ? "Parchemin de Cubee" : "Parchemin de Cubee : " + e.title);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        CubeeEnchant e = typeOf(stack);
        // A scroll without a known enchant gets no extra tooltip lines.
        if (e == null) return;
        tooltip.add(Component.literal(e.family == CubeeEnchant.Family.COMBAT ? "Cubee de Combat" : "Cubee de Métier")
                .withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.literal(e.effect + " (niveau max " + CubeeEnchant.roman(e.max) + ")")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Le niveau suit le tier du Cubee").withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.literal("Clic droit sur ton Cubee pour l'inscrire").withStyle(ChatFormatting.DARK_GRAY));
    }
}

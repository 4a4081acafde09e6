// Stand-in for Minecraft (net.minecraft.world.item.enchantment/EnchantmentHelper): holds only what this mod calls.
package net.minecraft.world.item.enchantment;

import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        return stack.getEnchantments().getLevel(enchantment);
    }

    /**
     * Always writes the ENCHANTMENTS component, while Minecraft writes stored enchantments instead
     * on an enchanted book.
     */
    public static ItemEnchantments updateEnchantments(ItemStack stack, Consumer<ItemEnchantments.Mutable> edit) {
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(stack.getEnchantments());
        edit.accept(m);
        ItemEnchantments result = m.toImmutable();
        stack.set(DataComponents.ENCHANTMENTS, result);
        return result;
    }

    /** Whether any enchantment on the stack carries the given effect. */
    public static boolean has(ItemStack stack, DataComponentType<?> effect) {
        for (Holder<Enchantment> e : stack.getEnchantments().keySet()) if (e.value().hasEffect(effect)) return true;
        return false;
    }
}

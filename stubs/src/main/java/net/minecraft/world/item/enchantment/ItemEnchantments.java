// Stand-in for Minecraft (net.minecraft.world.item.enchantment.ItemEnchantments): holds only what this mod calls.
package net.minecraft.world.item.enchantment;

public class ItemEnchantments {
    public static class Mutable {
    }
}

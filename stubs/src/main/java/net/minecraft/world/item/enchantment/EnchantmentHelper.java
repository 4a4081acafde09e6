// Stand-in for Minecraft (net.minecraft.world.item.enchantment.EnchantmentHelper): holds only what this mod calls.
package net.minecraft.world.item.enchantment;

public class EnchantmentHelper {
}

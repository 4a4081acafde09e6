// Stand-in for Minecraft (net.minecraft.world.item.Tiers): holds only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;

public enum Tiers implements net.minecraft.world.item.Tier {
    WOOD(59, 2.0f, 0.0f, 15, "wooden"),
    STONE(131, 4.0f, 1.0f, 5, "stone"),
    IRON(250, 6.0f, 2.0f, 14, "iron"),
    DIAMOND(1561, 8.0f, 3.0f, 10, "diamond"),
    GOLD(32, 12.0f, 0.0f, 22, "gold"),
    NETHERITE(2031, 9.0f, 4.0f, 15, "netherite");

    private final int uses;
    private final float speed;
    private final float damage;
    private final int enchantmentValue;
    private final String tagName;

    Tiers(int uses, float speed, float damage, int enchantmentValue, String tagName) {
        this.uses = uses;
        this.speed = speed;
        this.damage = damage;
        this.enchantmentValue = enchantmentValue;
        this.tagName = tagName;
    }

    @Override public int getUses() { return uses; }

    @Override public float getSpeed() { return speed; }

    @Override public float getAttackDamageBonus() { return damage; }

    @Override public TagKey<Block> getIncorrectBlocksForDrops() {
        return TagKey.create(net.minecraft.core.registries.Registries.BLOCK,
                net.minecraft.resources.ResourceLocation.withDefaultNamespace("incorrect_for_" + tagName + "_tool"));
    }

    @Override public int getEnchantmentValue() { return enchantmentValue; }

    /**
     * Every tier gives an empty ingredient here, so no item repairs a tiered item; Minecraft uses
     * each tier's material.
     */
    @Override public Ingredient getRepairIngredient() { return Ingredient.EMPTY; }
}

// Stand-in for Minecraft (net.minecraft.world.item/trading/MerchantOffer): holds only what this mod calls.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemCost baseCostA;
    private final ItemStack result;
    private int uses;
    private final int maxUses;
    private final int xp;
    private final float priceMultiplier;

    public MerchantOffer(ItemCost baseCostA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this.baseCostA = baseCostA;
        this.result = result;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
    }

    public ItemCost getItemCostA() { return baseCostA; }

    /**
     * Gives the base cost unchanged, while Minecraft's also adjusts the count for demand and
     * special price.
     */
    public ItemStack getCostA() { return baseCostA.itemStack(); }

    public ItemStack getResult() { return result; }

    public ItemStack assemble() { return result.copy(); }

    public int getUses() { return uses; }

    public int getMaxUses() { return maxUses; }

    public boolean isOutOfStock() { return uses >= maxUses; }

    public void increaseUses() { uses++; }

    public int getXp() { return xp; }

    public float getPriceMultiplier() { return priceMultiplier; }
}

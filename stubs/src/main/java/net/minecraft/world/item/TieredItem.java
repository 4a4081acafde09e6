// Stand-in for Minecraft (net.minecraft.world.item.TieredItem): holds only what this mod calls.
package net.minecraft.world.item;

public abstract class TieredItem extends net.minecraft.world.item.Item {
    private final Tier tier;

    public TieredItem(Tier tier, Item.Properties properties) {
        super(properties.durability(tier.getUses()));
        this.tier = tier;
    }

    public Tier getTier() { return tier; }

    /**
     * Unlike Minecraft, the enchantment value is not taken from the tier.
     */
    @Override public boolean isValidRepairItem(ItemStack stack, ItemStack repairCandidate) {
        return tier.getRepairIngredient().test(repairCandidate);
    }
}

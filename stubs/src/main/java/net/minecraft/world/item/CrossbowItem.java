// Stand-in for Minecraft (net.minecraft.world.item.CrossbowItem): holds only what this mod calls.
package net.minecraft.world.item;

public class CrossbowItem extends net.minecraft.world.item.ProjectileWeaponItem {
    public CrossbowItem(Item.Properties properties) { super(properties); }

    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.CROSSBOW; }

    @Override public int getDefaultProjectileRange() { return 8; }
}

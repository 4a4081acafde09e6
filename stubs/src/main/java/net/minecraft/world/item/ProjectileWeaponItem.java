// Stand-in for Minecraft (net.minecraft.world.item.ProjectileWeaponItem): holds only what this mod calls.
package net.minecraft.world.item;

public abstract class ProjectileWeaponItem extends net.minecraft.world.item.Item {
    public ProjectileWeaponItem(Item.Properties properties) { super(properties); }

    public abstract int getDefaultProjectileRange();
}

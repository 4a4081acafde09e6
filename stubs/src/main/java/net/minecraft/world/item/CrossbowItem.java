// Stand-in for Minecraft (net.minecraft.world.item.CrossbowItem): holds only what this mod calls.
package net.minecraft.world.item;

public class CrossbowItem extends net.minecraft.world.item.ProjectileWeaponItem {
}

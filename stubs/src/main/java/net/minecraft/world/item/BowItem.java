// Stand-in for Minecraft (net.minecraft.world.item.BowItem): holds only what this mod calls.
package net.minecraft.world.item;

public class BowItem extends net.minecraft.world.item.ProjectileWeaponItem {
}

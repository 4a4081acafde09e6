// Stand-in for Minecraft (net.minecraft.world.item.ShieldItem): holds only what this mod calls.
package net.minecraft.world.item;

public class ShieldItem extends net.minecraft.world.item.Item {
}

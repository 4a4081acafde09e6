// Stand-in for Minecraft (net.minecraft.world.item.PotionItem): holds only what this mod calls.
package net.minecraft.world.item;

public class PotionItem extends net.minecraft.world.item.Item {
}

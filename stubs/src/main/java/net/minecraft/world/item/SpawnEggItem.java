// Stand-in for Minecraft (net.minecraft.world.item.SpawnEggItem): holds only what this mod calls.
package net.minecraft.world.item;

public class SpawnEggItem extends net.minecraft.world.item.Item {
}

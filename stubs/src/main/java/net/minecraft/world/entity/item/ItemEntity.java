// Stand-in for Minecraft (net.minecraft.world.entity.item.ItemEntity): holds only what this mod calls.
package net.minecraft.world.entity.item;

public class ItemEntity extends net.minecraft.world.entity.Entity {
}

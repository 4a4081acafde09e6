// Stand-in for Minecraft (net.minecraft.world.item.Rarity): holds only what this mod calls.
package net.minecraft.world.item;

public enum Rarity {
    ;
}

// Stand-in for Minecraft (net.minecraft.world.item.Tiers): holds only what this mod calls.
package net.minecraft.world.item;

public enum Tiers implements net.minecraft.world.item.Tier {
    ;
}

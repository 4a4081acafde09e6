// Stand-in for Minecraft (net.minecraft.world.item.Tier): holds only what this mod calls.
package net.minecraft.world.item;

public interface Tier {
}

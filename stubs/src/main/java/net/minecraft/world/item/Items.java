// Stand-in for Minecraft (net.minecraft.world.item.Items): holds only what this mod calls.
package net.minecraft.world.item;

public class Items {
}

// Stand-in for Minecraft (net.minecraft.world.inventory.FurnaceMenu): holds only what this mod calls.
package net.minecraft.world.inventory;

public class FurnaceMenu {
}

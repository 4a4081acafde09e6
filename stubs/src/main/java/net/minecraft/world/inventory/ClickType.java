// Stand-in for Minecraft (net.minecraft.world.inventory.ClickType): holds only what this mod calls.
package net.minecraft.world.inventory;

public class ClickType {
}

// Stand-in for Minecraft (net.minecraft.world.inventory.SmithingMenu): holds only what this mod calls.
package net.minecraft.world.inventory;

public class SmithingMenu {
}

// Stand-in for Minecraft (net.minecraft.world.inventory.ClickAction): holds only what this mod calls.
package net.minecraft.world.inventory;

public enum ClickAction {
    PRIMARY, SECONDARY
}

// Stand-in for Minecraft (net.minecraft.world.inventory.DispenserMenu): holds only what this mod calls.
package net.minecraft.world.inventory;

public class DispenserMenu {
}

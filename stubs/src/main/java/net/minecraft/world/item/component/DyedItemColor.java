// Stand-in for Minecraft (net.minecraft.world.item.component.DyedItemColor): holds only what this mod calls.
package net.minecraft.world.item.component;

public class DyedItemColor {
}

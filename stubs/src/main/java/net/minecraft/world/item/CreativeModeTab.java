// Stand-in for Minecraft (net.minecraft.world.item.CreativeModeTab): holds only what this mod calls.
package net.minecraft.world.item;

public class CreativeModeTab {
    public static class Type {
    }
}

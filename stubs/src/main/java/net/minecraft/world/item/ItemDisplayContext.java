// Stand-in for Minecraft (net.minecraft.world.item.ItemDisplayContext): holds only what this mod calls.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    ;
}

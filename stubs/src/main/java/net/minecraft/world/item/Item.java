// Stand-in for Minecraft (net.minecraft.world.item.Item): holds only what this mod calls.
package net.minecraft.world.item;

public class Item implements net.minecraft.world.level.ItemLike {
    public static class Properties {
    }
    public static class TooltipContext {
    }
}

// Stand-in for Minecraft (net.minecraft.world.item.component.ItemAttributeModifiers): holds only what this mod calls.
package net.minecraft.world.item.component;

public class ItemAttributeModifiers {
    public static class Builder {
    }
    public static class Entry {
    }
}

// Stand-in for Minecraft (net.minecraft.tags.ItemTags): holds only what this mod calls.
package net.minecraft.tags;

public class ItemTags {
}

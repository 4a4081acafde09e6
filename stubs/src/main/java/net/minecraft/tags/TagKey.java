// Stand-in for Minecraft (net.minecraft.tags.TagKey): holds only what this mod calls.
package net.minecraft.tags;

public class TagKey<T> {
}

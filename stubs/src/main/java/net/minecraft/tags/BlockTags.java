// Stand-in for Minecraft (net.minecraft.tags.BlockTags): holds only what this mod calls.
package net.minecraft.tags;

public class BlockTags {
}

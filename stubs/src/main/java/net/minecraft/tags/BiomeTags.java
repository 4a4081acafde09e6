// Stand-in for Minecraft (net.minecraft.tags.BiomeTags): holds only what this mod calls.
package net.minecraft.tags;

public class BiomeTags {
}

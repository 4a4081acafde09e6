// Stand-in for Minecraft (net.minecraft.tags.FluidTags): holds only what this mod calls.
package net.minecraft.tags;

public class FluidTags {
}

// Stand-in for Minecraft (net.minecraft.nbt.TagParser): holds only what this mod calls.
package net.minecraft.nbt;

public class TagParser {
}

// Stand-in for Minecraft (net.minecraft.nbt.IntArrayTag): holds only what this mod calls.
package net.minecraft.nbt;

public class IntArrayTag implements net.minecraft.nbt.Tag {
}

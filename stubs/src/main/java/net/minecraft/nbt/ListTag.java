// Stand-in for Minecraft (net.minecraft.nbt.ListTag): holds only what this mod calls.
package net.minecraft.nbt;

public class ListTag implements net.minecraft.nbt.Tag {
}

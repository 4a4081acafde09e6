// Stand-in for Minecraft (net.minecraft.nbt.DoubleTag): holds only what this mod calls.
package net.minecraft.nbt;

public class DoubleTag implements net.minecraft.nbt.Tag {
}

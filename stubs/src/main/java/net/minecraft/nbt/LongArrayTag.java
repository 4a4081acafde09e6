// Stand-in for Minecraft (net.minecraft.nbt.LongArrayTag): holds only what this mod calls.
package net.minecraft.nbt;

public class LongArrayTag implements net.minecraft.nbt.Tag {
}

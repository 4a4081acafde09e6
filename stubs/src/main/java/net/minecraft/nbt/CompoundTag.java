// Stand-in for Minecraft (net.minecraft.nbt.CompoundTag): holds only what this mod calls.
package net.minecraft.nbt;

public class CompoundTag implements net.minecraft.nbt.Tag {
}

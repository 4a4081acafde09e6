// Stand-in for Minecraft (net.minecraft.nbt.LongTag): holds only what this mod calls.
package net.minecraft.nbt;

public class LongTag implements net.minecraft.nbt.Tag {
}

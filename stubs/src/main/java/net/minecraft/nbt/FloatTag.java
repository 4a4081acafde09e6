// Stand-in for Minecraft (net.minecraft.nbt.FloatTag): holds only what this mod calls.
package net.minecraft.nbt;

public class FloatTag implements net.minecraft.nbt.Tag {
}

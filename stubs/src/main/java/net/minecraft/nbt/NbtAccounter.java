// Stand-in for Minecraft (net.minecraft.nbt.NbtAccounter): holds only what this mod calls.
package net.minecraft.nbt;

public class NbtAccounter {
}

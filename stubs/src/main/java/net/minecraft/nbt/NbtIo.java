// Stand-in for Minecraft (net.minecraft.nbt.NbtIo): holds only what this mod calls.
package net.minecraft.nbt;

public class NbtIo {
}

// Stand-in for Minecraft (net.minecraft.nbt.NbtUtils): holds only what this mod calls.
package net.minecraft.nbt;

public class NbtUtils {
}

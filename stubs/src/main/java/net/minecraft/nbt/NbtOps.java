// Stand-in for Minecraft (net.minecraft.nbt.NbtOps): holds only what this mod calls.
package net.minecraft.nbt;

public class NbtOps implements com.mojang.serialization.DynamicOps<net.minecraft.nbt.Tag> {
}

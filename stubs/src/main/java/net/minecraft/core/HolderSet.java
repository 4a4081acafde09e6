// Stand-in for Minecraft (net.minecraft.core.HolderSet): holds only what this mod calls.
package net.minecraft.core;

public class HolderSet<T> {
}

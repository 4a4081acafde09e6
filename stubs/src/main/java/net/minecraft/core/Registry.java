// Stand-in for Minecraft (net.minecraft.core.Registry): holds only what this mod calls.
package net.minecraft.core;

public interface Registry<T> extends java.lang.Iterable<T> {
}

// Stand-in for Minecraft (net.minecraft.util.KeyDispatchDataCodec): holds only what this mod calls.
package net.minecraft.util;

public class KeyDispatchDataCodec<T> {
}

// Stand-in for Minecraft (net.minecraft.network.codec.StreamCodec): holds only what this mod calls.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {
}

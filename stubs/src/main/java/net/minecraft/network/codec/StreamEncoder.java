// Stand-in for Minecraft (net.minecraft.network.codec.StreamEncoder): holds only what this mod calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}

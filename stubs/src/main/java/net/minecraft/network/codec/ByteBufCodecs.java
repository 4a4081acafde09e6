// Stand-in for Minecraft (net.minecraft.network.codec.ByteBufCodecs): holds only what this mod calls.
package net.minecraft.network.codec;

public class ByteBufCodecs {
}

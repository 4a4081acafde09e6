// Stand-in for Minecraft (net.minecraft.network.FriendlyByteBuf): holds only what this mod calls.
package net.minecraft.network;

public class FriendlyByteBuf {
}

// Stand-in for Minecraft (net.minecraft.network.RegistryFriendlyByteBuf): holds only what this mod calls.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends net.minecraft.network.FriendlyByteBuf {
}

// Stand-in for Minecraft (net.minecraft.network.protocol.common.custom.CustomPacketPayload): holds only what this mod calls.
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
}

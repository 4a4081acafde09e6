// Stand-in for Minecraft (net.minecraft.server.network.ServerGamePacketListenerImpl): holds only what this mod calls.
package net.minecraft.server.network;

public class ServerGamePacketListenerImpl {
}

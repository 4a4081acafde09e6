// Stand-in for Minecraft (net.minecraft.client.multiplayer.ClientPacketListener): holds only what this mod calls.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}

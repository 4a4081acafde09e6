// Stand-in for Minecraft (net.minecraft.network.DisconnectionDetails): holds only what this mod calls.
package net.minecraft.network;

public class DisconnectionDetails {
}

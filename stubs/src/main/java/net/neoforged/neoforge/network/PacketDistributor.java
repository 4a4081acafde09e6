// Stand-in for NeoForge (net.neoforged.neoforge.network.PacketDistributor): holds only what this mod calls.
package net.neoforged.neoforge.network;

public class PacketDistributor {
}

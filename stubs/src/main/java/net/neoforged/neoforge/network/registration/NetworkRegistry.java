// Stand-in for NeoForge (net.neoforged.neoforge.network.registration.NetworkRegistry): holds only what this mod calls.
package net.neoforged.neoforge.network.registration;

public class NetworkRegistry {
}

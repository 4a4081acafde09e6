// Stand-in for NeoForge (net.neoforged.neoforge.client.ClientHooks): holds only what this mod calls.
package net.neoforged.neoforge.client;

public class ClientHooks {
}

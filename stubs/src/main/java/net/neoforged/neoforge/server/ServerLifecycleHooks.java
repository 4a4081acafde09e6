// Stand-in for NeoForge (net.neoforged.neoforge.server.ServerLifecycleHooks): holds only what this mod calls.
package net.neoforged.neoforge.server;

public class ServerLifecycleHooks {
}

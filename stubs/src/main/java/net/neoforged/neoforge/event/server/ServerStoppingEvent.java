// Stand-in for NeoForge (net.neoforged.neoforge.event.server.ServerStoppingEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.server;

public class ServerStoppingEvent extends net.neoforged.bus.api.Event {
}

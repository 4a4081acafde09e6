// Stand-in for NeoForge (net.neoforged.neoforge.event.server.ServerStartedEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.server;

public class ServerStartedEvent extends net.neoforged.bus.api.Event {
}

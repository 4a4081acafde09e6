// Stand-in for NeoForge (net.neoforged.neoforge.event.server.ServerStartingEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.server;

public class ServerStartingEvent extends net.neoforged.bus.api.Event {
}

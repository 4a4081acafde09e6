// Stand-in for NeoForge (net.neoforged.neoforge.event.server.ServerStoppedEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.server;

public class ServerStoppedEvent extends net.neoforged.bus.api.Event {
}

// Stand-in for NeoForge (net.neoforged.neoforge.event.ServerChatEvent): holds only what this mod calls.
package net.neoforged.neoforge.event;

public class ServerChatEvent extends net.neoforged.bus.api.Event {
}

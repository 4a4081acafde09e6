// Stand-in for NeoForge (net.neoforged.neoforge.client.event.ClientChatEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

public class ClientChatEvent extends net.neoforged.bus.api.Event {
}

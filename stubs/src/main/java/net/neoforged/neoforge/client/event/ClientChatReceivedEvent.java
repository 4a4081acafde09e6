// Stand-in for NeoForge (net.neoforged.neoforge.client.event.ClientChatReceivedEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

public class ClientChatReceivedEvent extends net.neoforged.bus.api.Event {
    public static class System extends ClientChatReceivedEvent {
    }
}

// Stand-in for NeoForge (net.neoforged.neoforge.client.event.ClientTickEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

public class ClientTickEvent extends net.neoforged.bus.api.Event {
    public static class Post extends ClientTickEvent {
    }
    public static class Pre extends ClientTickEvent {
    }
}

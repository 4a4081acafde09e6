// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RenderPlayerEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

public class RenderPlayerEvent extends net.neoforged.bus.api.Event {
    public static class Post extends RenderPlayerEvent {
    }
    public static class Pre extends RenderPlayerEvent {
    }
}

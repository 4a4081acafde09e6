// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RenderGuiEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

public class RenderGuiEvent extends net.neoforged.bus.api.Event {
    public static class Post extends RenderGuiEvent {
    }
    public static class Pre extends RenderGuiEvent {
    }
}

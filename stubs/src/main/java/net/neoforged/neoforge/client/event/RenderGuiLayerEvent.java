// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RenderGuiLayerEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

public class RenderGuiLayerEvent extends net.neoforged.bus.api.Event {
    public static class Post extends RenderGuiLayerEvent {
    }
    public static class Pre extends RenderGuiLayerEvent {
    }
}

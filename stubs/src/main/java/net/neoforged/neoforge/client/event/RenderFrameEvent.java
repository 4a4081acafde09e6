// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RenderFrameEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

public class RenderFrameEvent extends net.neoforged.bus.api.Event {
    public static class Pre extends RenderFrameEvent {
    }
}

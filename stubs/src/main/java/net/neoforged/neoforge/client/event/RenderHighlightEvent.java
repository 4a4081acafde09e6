// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RenderHighlightEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

public class RenderHighlightEvent extends net.neoforged.bus.api.Event {
    public static class Block extends RenderHighlightEvent {
    }
}

// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RenderTooltipEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

public class RenderTooltipEvent extends net.neoforged.bus.api.Event {
    public static class GatherComponents extends RenderTooltipEvent {
    }
}

// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RenderNameTagEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

public class RenderNameTagEvent extends net.neoforged.bus.api.Event {
}

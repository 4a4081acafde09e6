// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RenderHandEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

public class RenderHandEvent extends net.neoforged.bus.api.Event {
}

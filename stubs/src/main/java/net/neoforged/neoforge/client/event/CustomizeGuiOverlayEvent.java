// Stand-in for NeoForge (net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

public class CustomizeGuiOverlayEvent extends net.neoforged.bus.api.Event {
    public static class BossEventProgress extends CustomizeGuiOverlayEvent {
    }
}

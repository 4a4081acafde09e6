// Stand-in for NeoForge (net.neoforged.neoforge.client.event.ViewportEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

public class ViewportEvent extends net.neoforged.bus.api.Event {
    public static class ComputeCameraAngles extends ViewportEvent {
    }
    public static class ComputeFogColor extends ViewportEvent {
    }
    public static class RenderFog extends ViewportEvent {
    }
}

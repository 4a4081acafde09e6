// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RenderLivingEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

public class RenderLivingEvent extends net.neoforged.bus.api.Event {
    public static class Post<T, U> extends RenderLivingEvent {
    }
    public static class Pre<T, U> extends RenderLivingEvent {
    }
}

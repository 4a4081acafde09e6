// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RegisterColorHandlersEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

public class RegisterColorHandlersEvent extends net.neoforged.bus.api.Event {
    public static class Block extends RegisterColorHandlersEvent {
    }
    public static class ColorResolvers extends RegisterColorHandlersEvent {
    }
    public static class Item extends RegisterColorHandlersEvent {
    }
}

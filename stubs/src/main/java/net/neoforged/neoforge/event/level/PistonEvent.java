// Stand-in for NeoForge (net.neoforged.neoforge.event.level.PistonEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.level;

public class PistonEvent extends net.neoforged.bus.api.Event {
    public static class Pre extends PistonEvent {
    }
}

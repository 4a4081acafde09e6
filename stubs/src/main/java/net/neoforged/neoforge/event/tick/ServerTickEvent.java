// Stand-in for NeoForge (net.neoforged.neoforge.event.tick.ServerTickEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.tick;

public class ServerTickEvent extends net.neoforged.bus.api.Event {
    public static class Post extends ServerTickEvent {
    }
}

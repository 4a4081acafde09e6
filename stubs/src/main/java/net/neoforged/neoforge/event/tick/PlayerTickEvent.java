// Stand-in for NeoForge (net.neoforged.neoforge.event.tick.PlayerTickEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.tick;

public class PlayerTickEvent extends net.neoforged.bus.api.Event {
    public static class Post extends PlayerTickEvent {
    }
}

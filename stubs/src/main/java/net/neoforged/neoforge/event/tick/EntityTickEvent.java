// Stand-in for NeoForge (net.neoforged.neoforge.event.tick.EntityTickEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.tick;

public class EntityTickEvent extends net.neoforged.bus.api.Event {
    public static class Post extends EntityTickEvent {
    }
}

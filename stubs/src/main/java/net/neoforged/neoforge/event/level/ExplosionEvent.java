// Stand-in for NeoForge (net.neoforged.neoforge.event.level.ExplosionEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.level;

public class ExplosionEvent extends net.neoforged.bus.api.Event {
    public static class Detonate extends ExplosionEvent {
    }
}

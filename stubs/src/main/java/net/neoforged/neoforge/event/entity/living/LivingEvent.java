// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.LivingEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingEvent extends net.neoforged.bus.api.Event {
    public static class LivingVisibilityEvent extends LivingEvent {
    }
}

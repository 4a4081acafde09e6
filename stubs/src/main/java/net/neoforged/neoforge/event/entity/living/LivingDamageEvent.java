// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.LivingDamageEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingDamageEvent extends net.neoforged.bus.api.Event {
    public static class Post extends LivingDamageEvent {
    }
    public static class Pre extends LivingDamageEvent {
    }
}

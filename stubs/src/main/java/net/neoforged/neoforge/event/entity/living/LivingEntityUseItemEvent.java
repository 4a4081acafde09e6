// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingEntityUseItemEvent extends net.neoforged.bus.api.Event {
    public static class Finish extends LivingEntityUseItemEvent {
    }
    public static class Start extends LivingEntityUseItemEvent {
    }
}

// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.MobEffectEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class MobEffectEvent extends net.neoforged.bus.api.Event {
    public static class Added extends MobEffectEvent {
    }
    public static class Applicable extends MobEffectEvent {
        public enum Result {
            ;
        }
    }
    public static class Expired extends MobEffectEvent {
    }
    public static class Remove extends MobEffectEvent {
    }
}

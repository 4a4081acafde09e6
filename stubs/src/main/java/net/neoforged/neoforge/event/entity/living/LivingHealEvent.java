// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.LivingHealEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingHealEvent extends net.neoforged.bus.api.Event {
}

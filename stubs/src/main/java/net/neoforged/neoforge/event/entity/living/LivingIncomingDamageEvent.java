// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingIncomingDamageEvent extends net.neoforged.bus.api.Event {
}

// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.LivingDeathEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingDeathEvent extends net.neoforged.bus.api.Event {
}

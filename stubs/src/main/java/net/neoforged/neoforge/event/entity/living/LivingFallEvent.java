// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.LivingFallEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingFallEvent extends net.neoforged.bus.api.Event {
}

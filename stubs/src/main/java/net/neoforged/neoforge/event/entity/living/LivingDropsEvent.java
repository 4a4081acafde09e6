// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.LivingDropsEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingDropsEvent extends net.neoforged.bus.api.Event {
}

// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.ArmorHurtEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class ArmorHurtEvent extends net.neoforged.bus.api.Event {
}

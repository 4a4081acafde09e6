// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.AnimalTameEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class AnimalTameEvent extends net.neoforged.bus.api.Event {
}

// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity;

public class RegisterSpawnPlacementsEvent extends net.neoforged.bus.api.Event {
}

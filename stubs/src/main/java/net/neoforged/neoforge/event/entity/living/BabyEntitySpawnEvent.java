// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class BabyEntitySpawnEvent extends net.neoforged.bus.api.Event {
}

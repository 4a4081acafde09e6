// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class FinalizeSpawnEvent extends net.neoforged.bus.api.Event {
}

// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.player.CriticalHitEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity.player;

public class CriticalHitEvent extends net.neoforged.bus.api.Event {
}

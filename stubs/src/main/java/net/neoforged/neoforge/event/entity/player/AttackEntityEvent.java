// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.player.AttackEntityEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity.player;

public class AttackEntityEvent extends net.neoforged.bus.api.Event {
}

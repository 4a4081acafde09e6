// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.player.BonemealEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity.player;

public class BonemealEvent extends net.neoforged.bus.api.Event {
}

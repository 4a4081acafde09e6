// Stand-in for NeoForge (net.neoforged.neoforge.event.level.BlockDropsEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.level;

public class BlockDropsEvent extends net.neoforged.bus.api.Event {
}

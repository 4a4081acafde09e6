// Stand-in for NeoForge (net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent): holds only what this mod calls.
package net.neoforged.neoforge.event;

public class BuildCreativeModeTabContentsEvent extends net.neoforged.bus.api.Event {
}

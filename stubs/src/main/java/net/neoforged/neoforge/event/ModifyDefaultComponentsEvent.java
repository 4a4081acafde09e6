// Stand-in for NeoForge (net.neoforged.neoforge.event.ModifyDefaultComponentsEvent): holds only what this mod calls.
package net.neoforged.neoforge.event;

public class ModifyDefaultComponentsEvent extends net.neoforged.bus.api.Event {
}

// Stand-in for NeoForge (net.neoforged.neoforge.client.event.GatherSkippedAttributeTooltipsEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

public class GatherSkippedAttributeTooltipsEvent extends net.neoforged.bus.api.Event {
}

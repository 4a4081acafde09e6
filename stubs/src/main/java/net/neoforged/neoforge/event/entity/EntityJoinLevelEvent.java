// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.EntityJoinLevelEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity;

public class EntityJoinLevelEvent extends net.neoforged.bus.api.Event {
}

// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity;

public class EntityLeaveLevelEvent extends net.neoforged.bus.api.Event {
}

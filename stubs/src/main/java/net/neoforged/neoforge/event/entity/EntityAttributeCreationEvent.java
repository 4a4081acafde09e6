// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity;

public class EntityAttributeCreationEvent extends net.neoforged.bus.api.Event {
}

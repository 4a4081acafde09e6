// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RegisterSpriteSourceTypesEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

public class RegisterSpriteSourceTypesEvent extends net.neoforged.bus.api.Event {
}

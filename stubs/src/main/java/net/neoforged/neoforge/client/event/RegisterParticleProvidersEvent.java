// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

public class RegisterParticleProvidersEvent extends net.neoforged.bus.api.Event {
}

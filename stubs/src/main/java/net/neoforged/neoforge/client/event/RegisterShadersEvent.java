// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RegisterShadersEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

public class RegisterShadersEvent extends net.neoforged.bus.api.Event {
}

// Stand-in for NeoForge (net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent): holds only what this mod calls.
package net.neoforged.neoforge.network.event;

public class RegisterPayloadHandlersEvent {
}

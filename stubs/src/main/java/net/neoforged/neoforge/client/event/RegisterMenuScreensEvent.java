// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RegisterMenuScreensEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

public class RegisterMenuScreensEvent extends net.neoforged.bus.api.Event {
}

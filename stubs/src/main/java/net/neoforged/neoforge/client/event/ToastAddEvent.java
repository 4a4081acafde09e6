// Stand-in for NeoForge (net.neoforged.neoforge.client.event.ToastAddEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

public class ToastAddEvent extends net.neoforged.bus.api.Event {
}

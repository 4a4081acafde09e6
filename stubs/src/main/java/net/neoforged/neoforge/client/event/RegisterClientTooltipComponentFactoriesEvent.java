// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

public class RegisterClientTooltipComponentFactoriesEvent extends net.neoforged.bus.api.Event {
}

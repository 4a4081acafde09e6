// Stand-in for NeoForge (net.neoforged.neoforge.client.event.ModelEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

public class ModelEvent extends net.neoforged.bus.api.Event {
    public static class ModifyBakingResult extends ModelEvent {
    }
    public static class RegisterAdditional extends ModelEvent {
    }
}

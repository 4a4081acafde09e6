// Stand-in for NeoForge (net.neoforged.neoforge.client.event.EntityRenderersEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

public class EntityRenderersEvent extends net.neoforged.bus.api.Event {
    public static class AddLayers extends EntityRenderersEvent {
    }
    public static class RegisterRenderers extends EntityRenderersEvent {
    }
}

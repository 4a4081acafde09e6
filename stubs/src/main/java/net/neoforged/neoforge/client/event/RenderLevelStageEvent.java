// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RenderLevelStageEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

public class RenderLevelStageEvent extends net.neoforged.bus.api.Event {
    public static class Stage {
    }
}

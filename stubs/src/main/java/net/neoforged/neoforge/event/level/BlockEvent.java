// Stand-in for NeoForge (net.neoforged.neoforge.event.level.BlockEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.level;

public class BlockEvent extends net.neoforged.bus.api.Event {
    public static class BlockToolModificationEvent extends BlockEvent {
    }
    public static class BreakEvent extends BlockEvent {
    }
    public static class EntityPlaceEvent extends BlockEvent {
    }
    public static class FluidPlaceBlockEvent extends BlockEvent {
    }
}

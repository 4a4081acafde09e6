// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.player.PlayerEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerEvent extends net.neoforged.bus.api.Event {
    public static class BreakSpeed extends PlayerEvent {
    }
    public static class Clone extends PlayerEvent {
    }
    public static class ItemCraftedEvent extends PlayerEvent {
    }
    public static class ItemSmeltedEvent extends PlayerEvent {
    }
    public static class PlayerChangeGameModeEvent extends PlayerEvent {
    }
    public static class PlayerChangedDimensionEvent extends PlayerEvent {
    }
    public static class PlayerLoggedInEvent extends PlayerEvent {
    }
    public static class PlayerLoggedOutEvent extends PlayerEvent {
    }
    public static class PlayerRespawnEvent extends PlayerEvent {
    }
    public static class StartTracking extends PlayerEvent {
    }
    public static class TabListNameFormat extends PlayerEvent {
    }
}

// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.player.PlayerXpEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerXpEvent extends net.neoforged.bus.api.Event {
    public static class LevelChange extends PlayerXpEvent {
    }
    public static class PickupXp extends PlayerXpEvent {
    }
    public static class XpChange extends PlayerXpEvent {
    }
}

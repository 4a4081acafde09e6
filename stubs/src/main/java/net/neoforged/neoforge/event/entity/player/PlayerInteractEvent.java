// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.player.PlayerInteractEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerInteractEvent extends net.neoforged.bus.api.Event {
    public static class EntityInteract extends PlayerInteractEvent {
    }
    public static class EntityInteractSpecific extends PlayerInteractEvent {
    }
    public static class LeftClickBlock extends PlayerInteractEvent {
        public enum Action {
            ;
        }
    }
    public static class RightClickBlock extends PlayerInteractEvent {
    }
    public static class RightClickItem extends PlayerInteractEvent {
    }
}

// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity.player;

public class ItemEntityPickupEvent extends net.neoforged.bus.api.Event {
    public static class Post extends ItemEntityPickupEvent {
    }
    public static class Pre extends ItemEntityPickupEvent {
    }
}

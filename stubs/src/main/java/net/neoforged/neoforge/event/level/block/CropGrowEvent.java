// Stand-in for NeoForge (net.neoforged.neoforge.event.level.block.CropGrowEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.level.block;

public class CropGrowEvent extends net.neoforged.bus.api.Event {
    public static class Pre extends CropGrowEvent {
    }
}

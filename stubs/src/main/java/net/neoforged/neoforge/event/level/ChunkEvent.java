// Stand-in for NeoForge (net.neoforged.neoforge.event.level.ChunkEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.level;

public class ChunkEvent extends net.neoforged.bus.api.Event {
    public static class Load extends ChunkEvent {
    }
    public static class Unload extends ChunkEvent {
    }
}

// Stand-in for Minecraft (net.minecraft.network.protocol.game.ClientboundChunksBiomesPacket): holds only what this mod calls.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.world.level.ChunkPos;

/** New biome data of chunks, for the client to redraw them. */
public class ClientboundChunksBiomesPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final List<ChunkPos> chunks;

    public ClientboundChunksBiomesPacket(List<ChunkPos> chunks) {
        this.chunks = List.copyOf(chunks);
    }

    public List<ChunkPos> chunks() {
        return chunks;
    }

    @Override
    public String toString() {
        return "chunk biomes: " + chunks.size() + " chunk(s)";
    }
}

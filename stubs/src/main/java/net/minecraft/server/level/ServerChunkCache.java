// Stand-in for Minecraft (net.minecraft.server.level.ServerChunkCache): holds only what this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A server level's chunks, with the tickets that keep areas loaded and the chunk map that tracks players. */
public class ServerChunkCache extends net.minecraft.world.level.chunk.ChunkSource {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final List<Ticket<?>> tickets = new ArrayList<>();
    private final ChunkGenerator generator = new ChunkGenerator();
    private final net.minecraft.world.level.levelgen.RandomState randomState = new net.minecraft.world.level.levelgen.RandomState();

    /** A request to keep the chunks within distance of a position loaded. */
    public record Ticket<T>(TicketType<T> type, ChunkPos pos, int distance, T value) {
    }

    public net.minecraft.world.level.levelgen.RandomState randomState() {
        return randomState;
    }

    public ServerChunkCache(ServerLevel level) {
        super(level);
        this.level = level;
        this.chunkMap = new ChunkMap(level);
    }

    /** A loaded chunk, or null: those the level holds and those within view of a player. */
    @Override
    public net.minecraft.world.level.chunk.LevelChunk getChunkNow(int x, int z) {
        net.minecraft.world.level.chunk.LevelChunk held = super.getChunkNow(x, z);
        if (held != null || !hasChunk(x, z)) return held;
        ChunkPos pos = new ChunkPos(x, z);
        return level.players().stream().anyMatch(p -> chunkMap.isInView(p.chunkPosition(), pos)) ? level.getChunk(x, z) : null;
    }

    /** Keeps the chunks around pos loaded (they are made now) until the ticket is removed. */
    public synchronized <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.add(new Ticket<>(type, pos, distance, value));
        for (int dx = -distance; dx <= distance; dx++) {
            for (int dz = -distance; dz <= distance; dz++) level.getChunk(pos.x + dx, pos.z + dz);
        }
    }

    public synchronized <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.remove(new Ticket<>(type, pos, distance, value));
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }
}

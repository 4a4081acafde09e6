// Stand-in for Minecraft (net.minecraft.server.level.ChunkMap): holds only what this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.game.ClientboundChunksBiomesPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.ChunkPos;

/** Which players see which chunks and entities: those of the level within the view distance (in chunks). */
public class ChunkMap {
    private final ServerLevel level;
    private final int viewDistance = 10;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** Players that see the chunk. */
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnWatchDistanceEdge) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            ChunkPos at = new ChunkPos(p.blockPosition());
            int d = Math.max(Math.abs(at.x - pos.x), Math.abs(at.z - pos.z));
            if (onlyOnWatchDistanceEdge ? d == viewDistance : d <= viewDistance) out.add(p);
        }
        return out;
    }

    /** Whether a player standing in the chunk at center sees the chunk at pos. */
    public boolean isInView(ChunkPos center, ChunkPos pos) {
        return Math.max(Math.abs(center.x - pos.x), Math.abs(center.z - pos.z)) <= viewDistance;
    }

    /** Players that track the entity (itself excluded). */
    public List<ServerPlayer> getPlayersWatching(Entity entity) {
        List<ServerPlayer> out = new ArrayList<>();
        if (entity.level() != level) return out;
        for (ServerPlayer p : getPlayers(new ChunkPos(entity.blockPosition()), false)) {
            if (p != entity) out.add(p);
        }
        return out;
    }

    /** Sends each player the biomes of the given chunks it sees. */
    public void resendBiomesForChunks(List<ChunkAccess> chunks) {
        for (ServerPlayer p : level.players()) {
            List<ChunkPos> seen = new ArrayList<>();
            for (ChunkAccess c : chunks) {
                if (getPlayers(c.getPos(), false).contains(p)) seen.add(c.getPos());
            }
            if (!seen.isEmpty()) p.connection.send(new ClientboundChunksBiomesPacket(seen));
        }
    }
}

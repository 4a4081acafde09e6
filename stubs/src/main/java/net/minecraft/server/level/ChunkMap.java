// Stand-in for Minecraft (net.minecraft.server.level.ChunkMap): holds only what this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.minecraft.network.protocol.game.ClientboundChunksBiomesPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.ChunkPos;

/** Which players see which chunks and entities: those of the level within the view distance (in chunks). */
public class ChunkMap {
    private final ServerLevel level;
    private final int viewDistance = 10;
    /** The level's entities as they are sent to the players that see them, by entity id. */
    private final Int2ObjectMap<TrackedEntity> entityMap = new Int2ObjectOpenHashMap<>();

    /** One entity, the players that see it and how it is sent to them. */
    public class TrackedEntity {
        final Entity entity;
        final ServerEntity serverEntity;
        final Set<ServerPlayer> seenBy = new LinkedHashSet<>();

        TrackedEntity(Entity entity) {
            this.entity = entity;
            this.serverEntity = new ServerEntity(level, entity, entity.getType().updateInterval(), entity.getType().trackDeltas(), p -> {
            });
        }

        /** Whether the player should see the entity now (in its level, within view, the entity willing); pairs or unpairs. */
        void updatePlayer(ServerPlayer player) {
            boolean sees = player != entity && !entity.isRemoved() && player.level() == level && entity.level() == level
                    && !player.hasDisconnected() && isInView(player.chunkPosition(), entity.chunkPosition())
                    && entity.broadcastToPlayer(player);
            if (sees && seenBy.add(player)) {
                serverEntity.addPairing(player);
            } else if (!sees && seenBy.remove(player)) {
                serverEntity.removePairing(player);
            }
        }

        void broadcastRemoved() {
            for (ServerPlayer p : List.copyOf(seenBy)) serverEntity.removePairing(p);
            seenBy.clear();
        }
    }

    /**
     * Once a tick: an entity that came into the level is tracked, one that left it is taken from those
     * who saw it, each player comes to see or stops seeing what is in view, then what changed is sent.
     */
    public void tick() {
        Set<Entity> present = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (Entity e : level.getAllEntities()) if (!e.isRemoved()) present.add(e);
        // The ids are copied first: the map's entries are views of its slots, which a removal shifts.
        for (int id : entityMap.keySet().toIntArray()) {
            TrackedEntity t = entityMap.get(id);
            if (!present.contains(t.entity) || t.entity.getId() != id) {
                t.broadcastRemoved();
                entityMap.remove(id);
            }
        }
        for (Entity e : present) {
            TrackedEntity t = entityMap.get(e.getId());
            if (t == null || t.entity != e) entityMap.put(e.getId(), new TrackedEntity(e));
        }
        List<ServerPlayer> players = level.players();
        for (TrackedEntity t : List.copyOf(entityMap.values())) {
            for (ServerPlayer p : List.copyOf(t.seenBy)) if (!players.contains(p)) t.updatePlayer(p);
            for (ServerPlayer p : players) t.updatePlayer(p);
            if (!t.seenBy.isEmpty()) t.serverEntity.sendChanges(t.seenBy);
        }
    }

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

    /** The chunks (by packed position) that a player standing in the chunk at center sees. */
    public Set<Long> chunksInView(ChunkPos center) {
        Set<Long> out = new java.util.HashSet<>();
        for (int dx = -viewDistance; dx <= viewDistance; dx++)
            for (int dz = -viewDistance; dz <= viewDistance; dz++) out.add(ChunkPos.asLong(center.x + dx, center.z + dz));
        return out;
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

// Stand-in for Minecraft (net.minecraft.server.level.ServerEntity): holds only what this mod calls.
package net.minecraft.server.level;

import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** How one entity is sent to the players that track it. */
public class ServerEntity {
    private final ServerLevel level;
    private final Entity entity;
    private final int updateInterval;
    private final boolean trackDelta;
    private final Consumer<Packet<?>> broadcast;

    public ServerEntity(ServerLevel level, Entity entity, int updateInterval, boolean trackDelta, Consumer<Packet<?>> broadcast) {
        this.level = level;
        this.entity = entity;
        this.updateInterval = updateInterval;
        this.trackDelta = trackDelta;
        this.broadcast = broadcast;
    }

    /** Shows the entity to that player (again). */
    public void addPairing(ServerPlayer player) {
        entity.startSeenByPlayer(player);
    }
}

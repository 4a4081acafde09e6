// Stand-in for Minecraft (net.minecraft.server.level.ServerEntity): holds only what this mod calls.
package net.minecraft.server.level;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * How one entity is sent to the players that track it: all of it when a player starts seeing it
 * (type, id, place, turn, synced data, riders), then what changes, and its removal. The client of
 * this process, when it plays such a player, applies each on its own copy of the world.
 */
public class ServerEntity {
    private final ServerLevel level;
    private final Entity entity;
    private final int updateInterval;
    private final boolean trackDelta;
    private final Consumer<Packet<?>> broadcast;
    private Vec3 sentPos;
    private float sentYRot, sentXRot, sentYHeadRot;
    private Vec3 sentMotion = Vec3.ZERO;
    private int[] sentPassengers = new int[0];

    public ServerEntity(ServerLevel level, Entity entity, int updateInterval, boolean trackDelta, Consumer<Packet<?>> broadcast) {
        this.level = level;
        this.entity = entity;
        this.updateInterval = updateInterval;
        this.trackDelta = trackDelta;
        this.broadcast = broadcast;
    }

    /** That player's client connection, when this process's client plays it in this entity's level; else null. */
    private ClientPacketListener client(ServerPlayer player) {
        LocalPlayer local = player.localClient();
        return local != null && local.level() != null && local.level().dimension() == level.dimension() ? local.connection : null;
    }

    /** Shows the entity to that player (again): its client gets it whole, then the entity is told. */
    public void addPairing(ServerPlayer player) {
        ClientPacketListener c = client(player);
        if (c != null) {
            if (entity instanceof ServerPlayer other && c.getPlayerInfo(other.getUUID()) == null) {
                c.addPlayerInfo(new PlayerInfo(other.getGameProfile()));
            }
            // An entity with more to tell writes it after its spawn (NeoForge's complex spawn data).
            net.minecraft.network.RegistryFriendlyByteBuf spawnData = null;
            if (entity instanceof net.neoforged.neoforge.entity.IEntityWithComplexSpawn complex) {
                spawnData = new net.minecraft.network.RegistryFriendlyByteBuf(level.registryAccess());
                complex.writeSpawnData(spawnData);
            }
            try {
                c.handleAddEntity(entity.getType(), entity.getId(), entity.getUUID(), entity.getX(), entity.getY(), entity.getZ(),
                        entity.getYRot(), entity.getXRot(), entity.getYHeadRot(), entity.getDeltaMovement(), spawnData);
            } finally {
                if (spawnData != null) spawnData.release();
            }
            c.handleSetEntityData(entity.getId(), entity.getEntityData().packAll());
            copyState();
            if (entity.isVehicle()) c.handleSetPassengers(entity.getId(), passengerIds(entity));
            if (entity.isPassenger()) c.handleSetPassengers(entity.getVehicle().getId(), passengerIds(entity.getVehicle()));
        }
        entity.startSeenByPlayer(player);
    }

    /** The player no longer sees the entity: the entity is told, its client forgets it. */
    public void removePairing(ServerPlayer player) {
        entity.stopSeenByPlayer(player);
        ClientPacketListener c = client(player);
        if (c != null) c.handleRemoveEntities(new ClientboundRemoveEntitiesPacket(entity.getId()));
    }

    /** Each tick, what changed goes to the clients of those who see it: place and turn, motion, synced data, riders. */
    public void sendChanges(Iterable<ServerPlayer> seenBy) {
        Map<Integer, Object> data = entity.getEntityData().packDirty();
        boolean moved = sentPos == null || !sentPos.equals(entity.position()) || sentYRot != entity.getYRot()
                || sentXRot != entity.getXRot() || sentYHeadRot != entity.getYHeadRot();
        boolean motion = trackDelta && !sentMotion.equals(entity.getDeltaMovement());
        int[] passengers = passengerIds(entity);
        boolean riders = !Arrays.equals(passengers, sentPassengers);
        sentPos = entity.position();
        sentYRot = entity.getYRot();
        sentXRot = entity.getXRot();
        sentYHeadRot = entity.getYHeadRot();
        sentMotion = entity.getDeltaMovement();
        sentPassengers = passengers;
        for (ServerPlayer p : seenBy) {
            ClientPacketListener c = client(p);
            if (c == null) continue;
            if (data != null) c.handleSetEntityData(entity.getId(), data);
            copyState();
            if (moved) c.handleTeleportEntity(entity.getId(), entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(),
                    entity.getXRot(), entity.getYHeadRot(), entity.onGround());
            if (motion) c.handleSetEntityMotion(entity.getId(), entity.getDeltaMovement());
            if (riders) c.handleSetPassengers(entity.getId(), passengers);
        }
    }

    /** What the game keeps in an entity's synced data (name, flags, pose, a living one's health, a tamed one's owner), copied to the client's copy. */
    private void copyState() {
        Entity copy = net.minecraft.client.Minecraft.getInstance().level == null ? null
                : net.minecraft.client.Minecraft.getInstance().level.getEntity(entity.getId());
        if (copy == null || copy == entity) return;
        if (!java.util.Objects.equals(copy.getCustomName(), entity.getCustomName())) copy.setCustomName(entity.getCustomName());
        copy.setCustomNameVisible(entity.isCustomNameVisible());
        copy.setInvisible(entity.isInvisible());
        copy.setNoGravity(entity.isNoGravity());
        copy.setSilent(entity.isSilent());
        copy.setShiftKeyDown(entity.isShiftKeyDown());
        if (copy.getPose() != entity.getPose()) copy.setPose(entity.getPose());
        if (copy instanceof LivingEntity to && entity instanceof LivingEntity from && to.getHealth() != from.getHealth()) {
            to.setHealth(from.getHealth());
        }
        if (copy instanceof net.minecraft.world.entity.TamableAnimal to && entity instanceof net.minecraft.world.entity.TamableAnimal from
                && !java.util.Objects.equals(to.getOwnerUUID(), from.getOwnerUUID())) {
            to.setOwnerUUID(from.getOwnerUUID());
        }
    }

    private static int[] passengerIds(Entity e) {
        return e.getPassengers().stream().mapToInt(Entity::getId).toArray();
    }
}

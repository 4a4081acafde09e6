// Stand-in for Minecraft (net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket): holds only what this mod calls.
package net.minecraft.network.protocol.game;

import java.util.Arrays;

/** Entities the player's client should forget. */
public class ClientboundRemoveEntitiesPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final int[] entityIds;

    public ClientboundRemoveEntitiesPacket(int... entityIds) {
        this.entityIds = entityIds.clone();
    }

    public int[] getEntityIds() {
        return entityIds.clone();
    }

    @Override
    public String toString() {
        return "remove entities: " + Arrays.toString(entityIds);
    }
}

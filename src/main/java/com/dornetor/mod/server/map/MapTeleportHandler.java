/*
 * Server side of the map tab's "Téléporter": the client sends a world X/Z, and an operator
 * (permission level 2, the same level the menu checks) is moved there, on the surface of the column
 * in the dimension they are in. The chunk is loaded first so the heightmap is real.
 */
package com.dornetor.mod.server.map;

import com.dornetor.mod.network.MapTeleportPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;

/** Téléportation depuis la carte (opérateurs seulement). */
public final class MapTeleportHandler {
    private MapTeleportHandler() {}

    public static void handle(ServerPlayer player, MapTeleportPacket pkt) {
        // The client greys the entry out below level 2; the server checks again.
        if (!player.hasPermissions(2)) return;
        ServerLevel level = player.serverLevel();
        BlockPos col = BlockPos.containing(pkt.x(), 0, pkt.z());
        level.getChunk(col.getX() >> 4, col.getZ() >> 4);
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, col.getX(), col.getZ());
        // Colonne vide (vide ou océan du néant) : on garde l'altitude actuelle.
        double ty = y > level.getMinBuildHeight() ? y : player.getY();
        player.teleportTo(level, col.getX() + 0.5, ty, col.getZ() + 0.5, player.getYRot(), player.getXRot());
    }
}

/*
 * A MapTeleportPacket sent by an operator must land the player on the highest block of the clicked
 * column.
 */
package com.dornetor.mod.server.map;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dornetor.mod.network.MapTeleportPacket;

import host.Booted;
import host.Start;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** The map's "Téléporter" (what its menu sends): an operator lands on top of the column clicked. */
class MapTeleportHandlerTest {
    @Test
    void anOperatorLandsOnTheSurfaceOfTheClickedColumn() {
        Start s = Booted.get();
        // Stacks stone from y 64 to y 66 in the column at (120, -1251).
        for (int y = 64; y < 67; y++) s.server.overworld().setBlock(new BlockPos(120, y, -1251), Blocks.STONE.defaultBlockState(), 3);
        // The x 120.3 and z -1250.6 fall in that column. The player lands at its centre (120.5,
        // -1250.5), on top of the stone at y 67.
        PacketDistributor.sendToServer(new MapTeleportPacket(120.3, -1250.6));
        s.input("tick");
        assertEquals(new Vec3(120.5, 67, -1250.5), s.player.position());
    }
}

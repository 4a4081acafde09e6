/*
 * Builds a one-plank ship and a dock that points at it by hand, then makes the trips file
 * unwritable before running /ponton revenir. The command must report that the ship did not leave,
 * and the ship must still be in the world. The finally block removes the blocking folder, the ship
 * and the dock.
 */
package com.dornetor.mod.ship;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.FoxEntities;

import host.Booted;
import host.Start;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

/** Sending a ship home to its dock (/ponton revenir) when the trip cannot be written down. */
class ShipRecallTest {
    @Test
    void aShipWhoseTripCannotBeSavedStaysAtSea() throws Exception {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        var level = s.server.overworld();
        // The ship is made directly, owned by the player and placed 50 blocks east of the dock,
        // instead of going through a plan.
        ShipEntity ship = new ShipEntity(FoxEntities.SHIP.get(), level);
        ship.setStructure(Map.of(BlockPos.ZERO, Blocks.OAK_PLANKS.defaultBlockState()));
        ship.owner = s.player.getUUID();
        ship.moveTo(2650.5, 62, -800.5, 0, 0);
        level.addFreshEntity(ship);
        BlockPos pos = new BlockPos(2600, 64, -800);
        level.setBlock(pos, FoxBlocks.SHIP_DOCK.get().defaultBlockState(), 3);
        var dock = (ShipDockBlockEntity) level.getBlockEntity(pos);
        dock.owner = s.player.getUUID();
        dock.ownerName = "Dev";
        dock.plan = "chaloupe";
        // Links the dock to this ship by its UUID; changed() is then called on the dock after all
        // its fields are set.
        dock.ship = ship.getUUID();
        dock.changed();
        // A folder where the trips file's temporary copy goes: the trip cannot be written, as on a full disk.
        Path tmp = s.server.getWorldPath(LevelResource.ROOT).resolve("dornetor_navires_retour.dat.tmp");
        // A directory at the temporary file's path makes any attempt to write a file there fail.
        Files.createDirectories(tmp);
        try {
            List<String> out = s.input("/ponton revenir Dev");
            // The whole output goes in as the failure message, so a mismatch shows what the
            // command said.
            assertTrue(out.contains("[chat] [ponton] Dev · poste 2600 -800 : pas parti (voir le journal)"), out.toString());
            assertFalse(ship.isRemoved());
        } finally {
            // Files.delete only removes the directory while it is empty, and throws otherwise.
            Files.delete(tmp);
            ship.discard();
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}

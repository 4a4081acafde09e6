/*
 * Runs two scenarios through the harness's text commands. The first opens the shared storage
 * screen of two adjacent ship barrels and walks off. The second puts a test ship on a single water
 * block, takes its helm and sneaks to let go. Each finally block puts back the blocks and entities
 * it touched.
 */
package com.dornetor.mod.ship;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxBlocks;

import host.Booted;
import host.Start;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Leaving a ship's things: walking away from its linked barrels closes their storage, sneaking lets go of its helm. */
class ShipLeavingTest {
    private final Start s = Booted.get();
    private final net.minecraft.server.level.ServerLevel level = s.server.overworld();

    @BeforeEach
    void ready() {
        // Lets the world settle and closes any open screen, so each test starts with no screen in
        // the way.
        s.input("tick 35");
        s.client.setScreen(null);
    }

    @Test
    void walkingTwelveBlocksFromLinkedShipBarrelsClosesTheirStorage() {
        s.player.teleportTo(-1199.5, 64, 300.5);
        s.input("/setblock -1200 64 302 foxdeathmod:ship_barrel");
        s.input("/setblock -1199 64 302 foxdeathmod:ship_barrel");
        try {
            // Using one barrel opens a screen that counts both, so the two neighbouring barrels
            // are linked.
            assertTrue(s.input("use -1200 64 302").contains("[screen] BigStorageScreen Tonneaux  ·  2 tonneaux"));
            // Moves the player from x -1199.5 to -1187.5, twelve blocks off, and the output must
            // report the screen closing.
            assertTrue(s.input("walk 12 0 0").contains("[screen] closed"));
            // The server side is back on the inventory menu, so the storage container is closed
            // there too and not only on the client.
            assertEquals(s.player.inventoryMenu, s.player.containerMenu);
        } finally {
            s.input("/setblock -1200 64 302 minecraft:air");
            s.input("/setblock -1199 64 302 minecraft:air");
        }
    }

    @Test
    void sneakingAtTheHelmOfATestShipLetsGo() {
        // One water block at y 63 under the spawn point is enough for the test ship to float on.
        level.setBlock(new BlockPos(-1200, 63, 400), Blocks.WATER.defaultBlockState(), 3);
        s.player.teleportTo(level, -1199.5, 64, 400.5, 0, 0);
        s.input("/navire essai chaloupe");
        // Looks in a 20-block box around the spot for the ship just put on the water.
        ShipEntity ship = level.getEntitiesOfClass(ShipEntity.class, new AABB(-1210, 50, 390, -1190, 80, 410)).get(0);
        try {
            // Takes the helm's position in the ship's own coordinates from its block map; toWorld
            // then turns it into a world point at the block's mid-height.
            BlockPos helm = ship.blocks().entrySet().stream().filter(e -> e.getValue().is(FoxBlocks.SHIP_HELM.get())).findFirst().get().getKey();
            Vec3 at = ship.toWorld(helm.getX(), helm.getY() + 0.5, helm.getZ());
            // Stands 1.5 blocks south of the helm and half a block above it, then looks at it, so
            // a bare use hits the helm.
            s.player.teleportTo(level, at.x, at.y + 0.5, at.z + 1.5, 0, 0);
            s.input("look " + at.x + " " + at.y + " " + at.z);
            assertTrue(s.input("use").contains("[action bar] §6Barre : §fZ/S avancer, Q/D tourner, Maj pour lâcher, H vue capitaine"));
            assertEquals(ship, s.player.getVehicle());
            // Holding sneak for two ticks must dismount both the server player and the client
            // player.
            s.input("press key.sneak");
            s.input("tick 2");
            assertNull(s.player.getVehicle());
            assertNull(s.client.player.getVehicle());
        } finally {
            // Releases sneak even on failure, so later tests do not start with it held.
            s.input("release key.sneak");
            s.player.stopRiding();
            ship.discard();
            level.setBlock(new BlockPos(-1200, 63, 400), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        }
    }
}

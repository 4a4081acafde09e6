/*
 * Tests the rift's trap and door blocks in the overworld with the player in survival. A crumbling
 * slab gives way to a gap and comes back only once nobody stands in it, a dart plate fires the
 * shooter aimed at it and stays powered while stood on, and a locked door is walled by part blocks
 * until the dungeon key opens it. A last test builds a crypt plan in the rift dimension, places a
 * marker in a room and checks that finishing the rift takes it as the arrival and clears it. The
 * game mode is saved before each test and restored afterwards, along with full health.
 */
package com.dornetor.mod.faille;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.FoxItems;
import com.dornetor.mod.dungeon.DungeonAssembler;
import com.dornetor.mod.dungeon.DungeonTheme;

import host.Booted;
import host.Start;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RiftBlocksTest {
    /**
     * JUnit makes a new instance for each test by default, so these fields are filled again before
     * every test.
     */
    private final Start s = Booted.get();
    private final net.minecraft.server.level.ServerLevel level = s.server.overworld();
    /**
     * Game mode from before the test, restored in back().
     */
    private GameType before;

    /** The traps spare creative players. */
    @BeforeEach
    void survival() {
        s.input("tick 35");
        s.client.setScreen(null);
        before = s.player.getGameMode();
        s.player.setGameMode(GameType.SURVIVAL);
    }

    @AfterEach
    void back() {
        s.player.setGameMode(before);
        s.player.setHealth(s.player.getMaxHealth());
    }

    /** The player's own move, as the server makes it when the client reports one. */
    private void move(double dx, double dy, double dz) {
        // Goes through the walk command, so collisions and landing are worked out as for a real
        // move.
        s.input("walk " + dx + " " + dy + " " + dz);
    }

    @Test
    void aCrumblingSlabGivesWayUnderThePlayerAndClosesOnceTheHoleIsEmpty() {
        BlockPos slab = new BlockPos(250, 64, 250);
        level.setBlock(slab, FoxBlocks.CRUMBLE_SLAB.get().defaultBlockState(), 3);
        // From y 64.7 a drop of 0.3 lands on the slab's top at 64.5, half a block above the floor
        // of its block.
        s.player.moveTo(250.5, 64.7, 250.5, 0, 0);
        move(0, -0.3, 0);
        assertEquals(64.5, s.player.getY());
        // DELAY ticks after the step, the slab must have become a gap.
        s.input("tick " + CrumbleBlocks.Slab.DELAY);
        assertTrue(level.getBlockState(slab).is(FoxBlocks.CRUMBLE_GAP.get()));
        // Two more drops of 0.3 from 64.5 stop at 64.0, on top of the block below the gap.
        move(0, -0.3, 0);
        move(0, -0.3, 0);
        assertEquals(64.0, s.player.getY());
        // RESTORE + 5 ticks with the player still in the hole: the gap must stay open.
        s.input("tick " + (CrumbleBlocks.Gap.RESTORE + 5));
        assertTrue(level.getBlockState(slab).is(FoxBlocks.CRUMBLE_GAP.get()));
        // Three blocks east leaves the hole empty; 21 ticks later the slab is back.
        s.player.moveTo(253.5, 64, 250.5, 0, 0);
        s.input("tick 21");
        assertTrue(level.getBlockState(slab).is(FoxBlocks.CRUMBLE_SLAB.get()));
    }

    @Test
    void steppingOnADartPlateFiresTheShooterAimedAtItUntilThePlayerLeaves() {
        BlockPos plate = new BlockPos(250, 64, 260);
        level.setBlock(plate, FoxBlocks.DART_PLATE.get().defaultBlockState(), 3);
        // Shooter one block up and four blocks south, facing north toward the plate's column.
        level.setBlock(plate.above().south(4), FoxBlocks.DART_SHOOTER.get().defaultBlockState()
                .setValue(DartBlocks.Shooter.FACING, Direction.NORTH), 3);
        // From y 64.3 a drop of 0.3 lands on the plate at 64.0.
        s.player.moveTo(250.5, 64.3, 260.5, 0, 0);
        move(0, -0.3, 0);
        assertTrue(level.getBlockState(plate).getValue(DartBlocks.Plate.POWERED));
        List<Arrow> darts = level.getEntitiesOfClass(Arrow.class, new AABB(plate).inflate(6));
        // Exactly one dart, fired during the step itself with no tick yet.
        assertEquals(1, darts.size());
        assertTrue(darts.get(0).getTags().contains("faille_dart"));
        s.input("tick 20");
        // Still powered after 20 ticks while the player stays on it.
        assertTrue(level.getBlockState(plate).getValue(DartBlocks.Plate.POWERED));
        s.player.moveTo(253.5, 64, 260.5, 0, 0);
        // RECHECK ticks after the player leaves, the plate must be unpowered.
        s.input("tick " + DartBlocks.Plate.RECHECK);
        assertFalse(level.getBlockState(plate).getValue(DartBlocks.Plate.POWERED));
    }

    @Test
    void aLockedDoorIsWalledByItsPartsUntilItsKeyOpensIt() {
        BlockPos door = new BlockPos(270, 64, 270);
        level.setBlock(door, FoxBlocks.LOCK_DOOR.get().defaultBlockState(), 3);
        s.input("tick 40");
        // The part blocks for a north-facing door must fill all 11 of the cells
        // LockDoorBlock.cells lists.
        assertEquals(11, LockDoorBlock.cells(door, Direction.NORTH).stream()
                .filter(p -> level.getBlockState(p).is(FoxBlocks.DOOR_PART.get())).count());
        // Yaw 180 faces north; the player starts at 271.5, 271.5, a block east and south of the
        // door block's corner.
        s.player.moveTo(271.5, 64, 271.5, 180, 0);
        move(0, 0, -1);
        // Moving one block north runs into the part blocks.
        assertTrue(s.player.horizontalCollision);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FoxItems.DUNGEON_KEY.get()));
        // The lock is the entity tagged faille_interaction within three blocks of the door.
        Entity lock = level.getEntitiesOfClass(Entity.class, new AABB(door).inflate(3),
                e -> e.getTags().contains("faille_interaction")).get(0);
        // Clicks the lock at its position with the key in hand.
        s.input("click " + lock.getX() + " " + lock.getY() + " " + lock.getZ());
        move(0, 0, -1);
        // The same move now goes through: z 271.5 − 1 = 270.5, with x and y unchanged.
        assertEquals(new Vec3(271.5, 64, 270.5), s.player.position());
    }

    @Test
    void aMarkerLeftInARoomIsReadAndClearedWhenTheRiftIsFinished() {
        var dim = FailleManager.dimension(s.server);
        // prepare returns a plan and options; buildSteps turns them into steps that all run in
        // order before finish is called.
        var prep = FailleBuilder.prepare(dim, DungeonTheme.get(s.server, "crypt"), new BlockPos(9000, 40, 9000), 42L, 900, 5, 1);
        for (Runnable step : DungeonAssembler.buildSteps(dim, prep.plan(), prep.opt())) step.run();
        var box = prep.plan().rooms().get(1).box();
        // Centre of the second room's box, one block above its lowest layer: for example, x from
        // 10 to 20 gives x 15.
        BlockPos arrival = new BlockPos((box.minX() + box.maxX()) / 2, box.minY() + 1, (box.minZ() + box.maxZ()) / 2);
        // Flag 2 sends the change to clients without updating neighbours.
        dim.setBlock(arrival, FoxBlocks.DUNGEON_MARKER.get().defaultBlockState().setValue(DungeonMarkerBlock.KIND, 7), 2);
        // finish must read the marker and return its position as the arrival.
        assertEquals(arrival, FailleBuilder.finish(prep).arrival());
        // After finish the marker's cell is air.
        assertTrue(dim.getBlockState(arrival).isAir() && !dim.getBlockState(arrival).is(FoxBlocks.DUNGEON_MARKER.get()));
    }
}

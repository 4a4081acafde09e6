/*
 * Takes a dry dock through a full cycle over a water basin closed by a plank gate, with a 3×2×5
 * plank ship floating above it. The dock is placed facing south. act sends the same
 * HoloClickPacket the panel's action button sends and returns what was recorded during one tick.
 * Until the gate and basin corners are set, the dock refuses to act. Once they are loaded, one
 * action closes the gate and drains the basin: the state becomes DRY, the water goes and the ship
 * drops to 58. A second action fills it again: the state is IDLE, the water is back and the ship
 * is at 62. Last, the ticker drops a panel user who has walked off.
 */
package com.dornetor.mod.ship;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.FoxItems;
import com.dornetor.mod.network.HoloClickPacket;

import host.Booted;
import host.Start;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class DryDockBlockTest {
    @Test
    void theDryDockPanelDrainsTheBasinUnderTheShipAndFillsItAgain() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        var level = s.server.overworld();
        // A basin of water x 482..486, z 501..510, y 58..62, shut on the north by a plank gate at z 500.
        for (BlockPos p : BlockPos.betweenClosed(482, 58, 500, 486, 63, 510)) {
            level.setBlock(p, p.getY() == 63 ? Blocks.AIR.defaultBlockState()
                    : p.getZ() == 500 ? Blocks.OAK_PLANKS.defaultBlockState() : Blocks.WATER.defaultBlockState(), 2);
        }
        Map<BlockPos, BlockState> hull = new HashMap<>();
        // immutable() copies are needed because betweenClosed reuses one mutable position for
        // every step.
        for (BlockPos p : BlockPos.betweenClosed(-1, 0, -2, 1, 1, 2)) hull.put(p.immutable(), Blocks.OAK_PLANKS.defaultBlockState());
        ShipEntity ship = new ShipEntity(FoxEntities.SHIP.get(), level);
        ship.setStructure(hull);
        // The ship sits at y 62, the basin's top water layer.
        ship.moveTo(484.5, 62, 505.5, 0, 0);
        level.addFreshEntity(ship);

        // Using the dock item on top of 480 63 498 places the dock at 480 64 498.
        BlockPos pos = new BlockPos(480, 64, 498);
        // A yaw of 180 faces north, toward the dock, and the dock's front comes out SOUTH, toward
        // the player.
        s.player.moveTo(480.5, 64, 501.5, 180, 0);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FoxItems.DRY_DOCK.get()));
        s.input("use 480 63 498");
        var dock = (DryDockBlockEntity) level.getBlockEntity(pos);
        assertEquals(Direction.SOUTH, dock.front());
        s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // An empty-hand use of the dock makes the player its panel user.
        s.input("use 480 64 498");
        assertEquals(s.player.getUUID(), dock.panelUser());
        assertTrue(act(s, pos).contains("[action bar] §cCale pas encore réglée (porte, bassin)"));
        // The gate and basin corners, as a map maker sets them on the dock.
        CompoundTag set = new CompoundTag();
        set.putIntArray("GateMin", new int[] {482, 58, 500});
        set.putIntArray("GateMax", new int[] {486, 62, 500});
        set.putIntArray("BasinMin", new int[] {482, 58, 501});
        set.putIntArray("BasinMax", new int[] {486, 62, 510});
        set.putUUID("PanelUser", s.player.getUUID());
        // The tag is loaded as if read from a save, with PanelUser set next to the four corners.
        dock.loadWithComponents(set, s.server.registryAccess());
        assertTrue(act(s, pos).contains("[action bar] §6La porte se ferme…"));
        // 245 ticks are enough for the gate to close and the basin to drain.
        s.input("tick 245");
        assertEquals(DryDockBlockEntity.DRY, dock.state());
        assertTrue(level.getBlockState(new BlockPos(484, 58, 505)).isAir());
        // The ship settles from 62 down to 58, the basin's floor.
        assertEquals(58.0, ship.getY());
        assertTrue(act(s, pos).contains("[action bar] §6Le bassin se remplit…"));
        // 240 ticks are enough for the basin to fill again.
        s.input("tick 240");
        assertEquals(DryDockBlockEntity.IDLE, dock.state());
        assertTrue(level.getBlockState(new BlockPos(484, 58, 505)).is(Blocks.WATER));
        assertEquals(62.0, ship.getY());
        // The dock's ticker closes the panel of a user gone more than 7 blocks away.
        s.player.moveTo(480.5, 64, 520.5, 180, 0);
        // The player now stands at z 520.5, about 22 blocks from the dock at z 498, and 10 ticks
        // let the ticker see that.
        s.input("tick 10");
        assertNull(dock.panelUser());
        ship.discard();
    }

    /** The panel's action button, as the client sends its click. */
    private static List<String> act(Start s, BlockPos pos) {
        // Index into the seen log, so that only the replies to this click are returned.
        int from = s.seen.size();
        // The action is "act", with both boolean flags false.
        PacketDistributor.sendToServer(new HoloClickPacket(pos, "act", false, false));
        s.input("tick 1");
        // The slice is copied, so lines added later do not change the returned list.
        return List.copyOf(s.seen.subList(from, s.seen.size()));
    }
}

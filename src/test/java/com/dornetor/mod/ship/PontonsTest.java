package com.dornetor.mod.ship;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.world.WorldTravel;

import host.Booted;
import host.Start;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Selling a harbour pontoon to a player (/ponton acheter), in the quartier, near the pontoon they already have. */
class PontonsTest {
    @Test
    void aPlayerWithASloopPontoonIsSoldTheFreeBrigantinePontoonNearby() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        var q2 = s.server.getLevel(WorldTravel.QUARTIER2);
        for (BlockPos p : BlockPos.betweenClosed(1220, 45, 260, 1400, 70, 400))
            q2.setBlock(p, p.getY() > 62 ? Blocks.AIR.defaultBlockState() : Blocks.WATER.defaultBlockState(), 2);
        ShipDockBlockEntity mine = pier(q2, 300), free = pier(q2, 350);
        // The player's own sloop pontoon, as a first purchase leaves it; the admin marked the other one for brigantines.
        mine.owner = s.player.getUUID();
        mine.setMaxSize(2);
        ShipDockBlock.remember(s.player, q2, mine.getBlockPos());
        free.setMaxSize(3);
        List<String> out = s.input("/ponton acheter Dev 2 0");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[chat] [ponton] Dev a déjà un ponton")), out.toString());
        out = s.input("/ponton acheter Dev 3 0");
        assertTrue(out.contains("[chat] [ponton] Dev : ponton " + com.dornetor.mod.admin.AdminWand.dockLabel(3) + " en 1239 64 350 (0 pièces)"), out.toString());
        assertEquals(s.player.getUUID(), free.owner);
        String list = String.join("\n", s.input("/ponton liste Dev"));
        assertTrue(list.contains(" · 1239 64 300 (foxdeathmod:quartier2) · ") && list.matches("(?s).* · 1239 64 350 \\(foxdeathmod:quartier2\\) · .* · acheté.*"), list);
        s.player.getPersistentData().remove("dornetor_postes");
        q2.setBlock(mine.getBlockPos(), Blocks.AIR.defaultBlockState(), 3);
        q2.setBlock(free.getBlockPos(), Blocks.AIR.defaultBlockState(), 3);
    }

    /** A plank pier at x 1230..1239 on row z, its post at the end facing the open water east. */
    private static ShipDockBlockEntity pier(net.minecraft.server.level.ServerLevel q2, int z) {
        for (int x = 1230; x <= 1239; x++) q2.setBlock(new BlockPos(x, 63, z), Blocks.OAK_PLANKS.defaultBlockState(), 2);
        BlockPos pos = new BlockPos(1239, 64, z);
        q2.setBlock(pos, FoxBlocks.SHIP_DOCK.get().defaultBlockState().setValue(ShipDockBlock.FACING, Direction.EAST), 3);
        return (ShipDockBlockEntity) q2.getBlockEntity(pos);
    }
}

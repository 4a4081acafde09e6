/*
 * The first test lays out the crypt theme at a fixed anchor with seed 2, facing north and then
 * east. It checks that the entrance is first and that its door cell is the anchor, facing out. It
 * also checks that each later room's parent is in the plan, that each box touches the plan bounds,
 * that no two boxes overlap, and that a boss is placed. The second test copies the crypt theme
 * with one barrel cell in its first room. It builds the dungeon, opens the barrel, and expects it
 * to hold items.
 */
package com.dornetor.mod.dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;

import org.junit.jupiter.api.Test;

class DungeonAssemblerTest {
    @Test
    void layoutPutsTheEntranceOnTheAnchorAndNoRoomsOverlap() {
        DungeonTheme theme = DungeonTheme.get(Booted.get().server, "crypt");
        assertNotNull(theme, "the crypt theme is read from data/foxdeathmod/dungeon/crypt.json");
        BlockPos anchor = new BlockPos(100, 60, -40);
        for (Direction facing : new Direction[]{Direction.NORTH, Direction.EAST}) {
            DungeonAssembler.Options opt = new DungeonAssembler.Options();
            opt.seed = 2;
            DungeonAssembler.Plan plan = DungeonAssembler.layout(theme, anchor, facing, opt);
            List<DungeonAssembler.Placed> rooms = plan.rooms();
            // The plan must hold more placed pieces than opt.rooms asks for.
            assertTrue(rooms.size() > opt.rooms, facing + ": " + rooms.size() + " rooms");

            DungeonAssembler.Placed entrance = rooms.get(0);
            assertEquals("entrance", entrance.def().kind());
            // doorCells yields position and facing pairs; the entrance must have the pair (anchor,
            // facing) among them.
            assertTrue(DungeonAssembler.doorCells(entrance).contains(Map.entry(anchor, facing)),
                    facing + ": the outside door sits on the anchor, facing out: " + DungeonAssembler.doorCells(entrance));

            for (int i = 0; i < rooms.size(); i++) {
                DungeonAssembler.Placed a = rooms.get(i);
                // Index 0 is skipped because the entrance hangs from no placed room.
                if (i > 0) assertTrue(rooms.contains(a.parent()), "every room hangs from a placed room");
                assertTrue(plan.bounds().intersects(a.box()));
                // Each pair is compared once, j running past i: 14 pieces make 91 box checks.
                for (int j = i + 1; j < rooms.size(); j++)
                    assertFalse(a.box().intersects(rooms.get(j).box()),
                            facing + ": " + a.def().id() + " overlaps " + rooms.get(j).def().id());
            }
            assertTrue(DungeonAssembler.hasBoss(plan), facing + ": seed 2 places the boss");
        }
    }

    @Test
    void aMarkedBarrelIsFilledFromTheDungeonBarrelTableWhenOpened() {
        host.Start s = Booted.get();
        DungeonTheme crypt = DungeonTheme.get(s.server, "crypt");
        // The copy keeps every field of the first crypt room, but the list after tpl holds a
        // single cell at 4,1,4, which is where the barrel is read back below.
        DungeonTheme.RoomDef e = crypt.rooms().get(0), withBarrel = new DungeonTheme.RoomDef(e.id(), e.title(), e.kind(),
                e.weight(), e.sx(), e.sy(), e.sz(), e.openSky(), e.doors(), e.required(), e.hand(), e.chests(), e.mobs(),
                e.tpl(), List.of(new int[]{4, 1, 4}), null, List.of());
        List<DungeonTheme.RoomDef> rooms = new java.util.ArrayList<>(crypt.rooms());
        rooms.set(0, withBarrel);
        DungeonTheme theme = new DungeonTheme(crypt.key(), crypt.title(), crypt.seal(), rooms, crypt.props(), crypt.replaced(), null);
        DungeonAssembler.Options opt = new DungeonAssembler.Options();
        opt.seed = 2;
        DungeonAssembler.Plan plan = DungeonAssembler.layout(theme, new BlockPos(600, 64, -600), Direction.NORTH, opt);
        DungeonAssembler.build(s.server.overworld(), plan, opt);
        // world maps the room-local cell 4,1,4 to its world position in the built entrance.
        BlockPos b = plan.rooms().get(0).world(4, 1, 4);
        var back = s.player.position();
        // The player is moved one block east of the barrel before using it, then moved back, and
        // the screen that opens is closed.
        s.player.moveTo(b.getX() + 1.5, b.getY(), b.getZ() + 0.5, 0, 0);
        s.input("use " + b.getX() + " " + b.getY() + " " + b.getZ());
        s.client.setScreen(null);
        s.player.moveTo(back.x, back.y, back.z, 0, 0);
        assertFalse(((BarrelBlockEntity) s.server.overworld().getBlockEntity(b)).isEmpty(), "the barrel holds its supplies");
    }
}

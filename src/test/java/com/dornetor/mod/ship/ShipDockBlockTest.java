/*
 * Checks that each of the dock's four button actions leaves a dock's stored plan id unchanged when
 * that id matches no known plan. A dock is set, an old-style tag is loaded into it, then every
 * action runs before the check, and the finally block removes the dock again.
 */
package com.dornetor.mod.ship;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Booted;
import host.Start;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

class ShipDockBlockTest {
    @Test
    void theButtonsOfADockWhosePlanIsNoLongerKnownDoNothing() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        BlockPos pos = new BlockPos(-700, 64, 700);
        s.player.teleportTo(-699.5, 64, 702.5);
        s.input("/setblock -700 64 700 foxdeathmod:ship_dock");
        try {
            // A dock of an older world: its captain is Dev, its plan id is gone from the plans.
            var dock = (ShipDockBlockEntity) s.server.overworld().getBlockEntity(pos);
            CompoundTag old = new CompoundTag();
            old.putUUID("Owner", s.player.getUUID());
            old.putString("OwnerName", "Dev");
            old.putString("Plan", "ancien_plan");
            dock.loadWithComponents(old, s.server.registryAccess());
            // Each action is called directly with empty extra arguments, so no screen or packet is
            // involved.
            for (String a : List.of("launch", "build", "upgrade", "cannons"))
                ShipDockBlock.act(s.player, pos, a, "", "");
            assertEquals("ancien_plan", dock.plan());
        } finally {
            s.input("/setblock -700 64 700 minecraft:air");
        }
    }
}

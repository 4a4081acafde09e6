/*
 * corridors lays out a theme at the origin facing north, with 8 rooms, for each seed from 1 to 20,
 * and counts the placed pieces whose kind is "corridor". The test compares the crypt theme with a
 * copy whose Extra puts "couloir" and "coude" in one family, "galeries", with weight 1. The family
 * version must place fewer than half as many corridors.
 */
package com.dornetor.mod.dungeon;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

class DungeonFamiliesTest {
    static int corridors(DungeonTheme theme) {
        int n = 0;
        for (long seed = 1; seed <= 20; seed++) {
            DungeonAssembler.Options opt = new DungeonAssembler.Options();
            opt.seed = seed;
            opt.rooms = 8;
            for (DungeonAssembler.Placed p : DungeonAssembler.layout(theme, BlockPos.ZERO, Direction.NORTH, opt).rooms())
                if (p.def().kind().equals("corridor")) n++;
        }
        return n;
    }

    @Test
    void theVariantsOfAFamilyShareTheFamilyWeight() {
        DungeonTheme t = DungeonTheme.get(Booted.get().server, "crypt");
        // The two corridors (weights 6 and 3) become one family of weight 1.
        DungeonTheme fam = new DungeonTheme(t.key(), t.title(), t.seal(), t.rooms(), t.props(), t.replaced(),
                new DungeonTheme.Extra("essai", List.of(), List.of(), null,
                        Map.of("couloir", "galeries", "coude", "galeries"), Map.of("galeries", 1)));
        int plain = corridors(t), shared = corridors(fam);
        // The check is strict: with 100 plain corridors, the family version must place at most 49.
        assertTrue(shared * 2 < plain, shared + " corridors in the family, " + plain + " without");
    }
}

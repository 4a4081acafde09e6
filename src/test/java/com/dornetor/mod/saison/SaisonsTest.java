package com.dornetor.mod.saison;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import org.junit.jupiter.api.Test;

/** /saison fixes the quarter's season, or gives it back to the calendar. */
class SaisonsTest {
    @Test
    void aFixedSeasonIsAppliedAndAutoReturnsToTheCalendar() {
        Start s = Booted.get();
        assertTrue(s.input("/saison ete").contains("[chat] Saison du quartier : Été (fixée) — changement en cours"));
        assertEquals(Saisons.Saison.ETE, Saisons.actuelle());
        assertTrue(s.input("/saison json").stream().anyMatch(l -> l.startsWith("[chat] {\"mode\":\"ete\",\"applied\":\"ete\",")));
        assertTrue(s.input("/saison printemps_").contains("[chat] Saison inconnue : printemps_ (auto, printemps, ete, automne, hiver)"));
        s.input("/saison auto");
        assertEquals(Saisons.calendrier(), Saisons.actuelle());
    }

    /** The biome where the player stands once its chunks are reconciled (six a tick), as the start reads it. */
    static String biomeAfter(Start s, String want) {
        String b = "";
        for (int i = 0; i < 100 && !b.equals(want); i++) {
            s.input("tick 20");
            b = s.input("biome").get(0);
        }
        return b;
    }

    @Test
    void theSeasonSetsItsBiomeInTheQuarterAndTheNextSeasonChangesItBack() {
        Start s = Booted.get();
        try {
            s.input("/monde quartier2");
            s.input("/saison hiver");
            assertEquals("[biome] foxdeathmod:quartier_hiver", biomeAfter(s, "[biome] foxdeathmod:quartier_hiver"));
            // Winter lays snow only on a full face: none in mid-air over the empty level.
            var level = s.player.level();
            for (int y = level.getMinBuildHeight(); y < level.getMaxBuildHeight(); y++) {
                var at = s.player.blockPosition().atY(y);
                assertTrue(!level.getBlockState(at).is(net.minecraft.world.level.block.Blocks.SNOW)
                        || !level.getBlockState(at.below()).isAir(), "snow in mid-air at " + at);
            }
            s.input("/saison ete");
            assertEquals("[biome] foxdeathmod:quartier_ete", biomeAfter(s, "[biome] foxdeathmod:quartier_ete"));
        } finally {
            s.input("/saison auto");
            s.input("/monde aller hub");
        }
    }

    /** The zone set by saison.zone in config/survie-api.properties (Booted) turns; three chunks beside it, not. */
    @Test
    void theZoneOfTheSettingsTurnsAndNotBesideIt() {
        Start s = Booted.get();
        try {
            s.input("/monde quartier2");
            s.input("/saison hiver");
            assertEquals("[biome] foxdeathmod:quartier_hiver", biomeAfter(s, "[biome] foxdeathmod:quartier_hiver"));
            s.player.teleportTo(80.5, s.player.getY(), s.player.getZ());
            s.input("tick 100");
            assertEquals("[biome] minecraft:plains", s.input("biome").get(0));
        } finally {
            s.input("/saison auto");
            s.input("/monde aller hub");
        }
    }
}

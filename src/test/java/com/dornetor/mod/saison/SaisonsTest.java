package com.dornetor.mod.saison;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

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

    /** The biome at p once the quarter's chunks are reconciled (six a tick, all of the zone counting as loaded here). */
    static String biomeAfter(Start s, ServerLevel q, BlockPos p, String want) {
        String b = "";
        for (int i = 0; i < 100 && !b.equals(want); i++) {
            s.input("tick 20");
            b = q.getBiome(p).unwrapKey().map(k -> k.location().toString()).orElse("");
        }
        return b;
    }

    @Test
    void theSeasonSetsItsBiomeInTheQuarterAndTheNextSeasonChangesItBack() {
        Start s = Booted.get();
        ServerLevel q = s.server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse("foxdeathmod:quartier2")));
        BlockPos p = new BlockPos(-782, 64, -598);   // le premier tronçon de la zone
        s.input("/saison ete");
        s.input("/saison hiver");
        assertEquals("foxdeathmod:quartier_hiver", biomeAfter(s, q, p, "foxdeathmod:quartier_hiver"));
        s.input("/saison ete");
        assertEquals("foxdeathmod:quartier_ete", biomeAfter(s, q, p, "foxdeathmod:quartier_ete"));
        s.input("/saison auto");
    }
}

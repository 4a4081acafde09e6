package com.dornetor.mod.saison;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
}

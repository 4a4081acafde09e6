/*
 * Tests the /cartes table commands and one timer rule of the Pavillons card game. The command test
 * adds, lists and removes one table, and checks the chat line for the repeated add and the
 * repeated removal too. The game test builds a Partie directly, with one player seat and one
 * unnamed Bot seat.
 */
package com.dornetor.mod.cartes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class TablesDeJeuTest {
    /** What the player read in the chat for one line of input. */
    static List<String> chat(Start s, String line) {
        return s.input(line).stream().filter(l -> l.startsWith("[chat] ")).toList();
    }

    @Test
    void cardTablesAreAddedListedAndRemovedByCommand() {
        Start s = Booted.get();
        assertEquals(List.of("[chat] Table posée en 5, 70, -3 (minecraft:overworld)"), chat(s, "/cartes ajouter 5 70 -3"));
        assertEquals(List.of("[chat] Il y a déjà une table en 5, 70, -3 (minecraft:overworld)"), chat(s, "/cartes ajouter 5 70 -3"));
        String list = String.join("\n", chat(s, "/cartes liste"));
        // The listing keys a table as dimension|x|y|z, followed by the number of seated players.
        assertTrue(list.contains("minecraft:overworld|5|70|-3 (0 assis)"), list);
        assertEquals(List.of("[chat] Table retirée en 5, 70, -3 (minecraft:overworld)"), chat(s, "/cartes retirer 5 70 -3"));
        assertEquals(List.of("[chat] Pas de table en 5, 70, -3 (minecraft:overworld)"), chat(s, "/cartes retirer 5 70 -3"));
    }

    @Test
    void aDrawnJokerPlayedWithoutAFamilyShowsTheChoicesWholeTimer() {
        Pavillons.Partie p = new Pavillons.Partie(List.of(new Pavillons.Siege(UUID.randomUUID(), "Dev"), new Pavillons.Siege(null, "Bot")));
        p.tour = 0;
        // ROSE is added to the draw pile, so seat 0 draws it to the last place in its hand. That
        // index is the one passed to jouer, with -1 as the family.
        p.pioche.add(Pavillons.ROSE);
        long now = System.currentTimeMillis();
        assertTrue(p.piocher(0, now));
        assertTrue(p.jouer(0, p.sieges.get(0).main.size() - 1, -1, now));
        // The same now is passed to every call, so no time has passed, and the choice timer must
        // report the full TOUR_MS as its total.
        assertEquals(Pavillons.TOUR_MS, p.etat(p.sieges.get(0).id, now).get("total").getAsLong());
    }
}

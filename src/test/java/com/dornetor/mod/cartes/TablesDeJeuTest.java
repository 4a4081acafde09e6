package com.dornetor.mod.cartes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import java.util.List;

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
        assertTrue(list.contains("minecraft:overworld|5|70|-3 (0 assis)"), list);
        assertEquals(List.of("[chat] Table retirée en 5, 70, -3 (minecraft:overworld)"), chat(s, "/cartes retirer 5 70 -3"));
        assertEquals(List.of("[chat] Pas de table en 5, 70, -3 (minecraft:overworld)"), chat(s, "/cartes retirer 5 70 -3"));
    }
}

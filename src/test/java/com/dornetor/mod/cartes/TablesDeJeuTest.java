package com.dornetor.mod.cartes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import java.util.List;

import org.junit.jupiter.api.Test;

class TablesDeJeuTest {
    @Test
    void cardTablesAreAddedListedAndRemovedByCommand() {
        Start s = Booted.get();
        assertEquals(List.of("[chat] Table posée en 5, 70, -3 (minecraft:overworld)"), s.input("/cartes ajouter 5 70 -3"));
        assertEquals(List.of("[chat] Il y a déjà une table en 5, 70, -3 (minecraft:overworld)"), s.input("/cartes ajouter 5 70 -3"));
        String list = String.join("\n", s.input("/cartes liste"));
        assertTrue(list.contains("minecraft:overworld|5|70|-3 (0 assis)"), list);
        assertEquals(List.of("[chat] Table retirée en 5, 70, -3 (minecraft:overworld)"), s.input("/cartes retirer 5 70 -3"));
        assertEquals(List.of("[chat] Pas de table en 5, 70, -3 (minecraft:overworld)"), s.input("/cartes retirer 5 70 -3"));
    }
}

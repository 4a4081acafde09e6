package com.dornetor.mod.server.survie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Eating a dish fills the satiety reserve shown on the HUD; a second dish while digesting is refused. */
class SatietyTest {
    private final Start s = Booted.get();

    @Test
    void aDishEatenFillsTheReserveAndTheNextWaitsForDigestion() {
        s.input("tick 35");
        s.client.setScreen(null);
        s.player.getInventory().clearContent();
        s.input("/give Dev foxdeathmod:ratatouille 2");
        try {
            assertTrue(s.input("screen").stream().anyMatch(l -> l.startsWith("  à jeun  @")));
            s.input("use");
            List<String> shown = s.input("tick 40");
            assertTrue(shown.contains("[action bar] +45 % de réserve (jusqu'à la 3e barre) · digestion 15 s · Bien nourri : +3 % de vie max pendant 15 min"), shown.toString());
            // The reserve digests once a second of the player's ticks: 45 % or a little less, as that second fell after the meal.
            assertTrue(s.input("screen").stream().anyMatch(l -> l.matches("  4[0-5] %  @.*")));
            assertTrue(s.input("use").stream().anyMatch(l -> l.startsWith("[action bar] Vous digérez encore")));
            s.input("tick 40");
            assertEquals(1, s.player.getInventory().items.get(0).getCount());
        } finally {
            Satiety.State st = Satiety.of(s.player);
            st.sat = 0;
            st.mealCd = 0;
            st.fedSecs = 0;
            st.fedKind = "";
            st.dirty = true;
            s.player.getInventory().clearContent();
            s.input("tick 20");
        }
    }
}

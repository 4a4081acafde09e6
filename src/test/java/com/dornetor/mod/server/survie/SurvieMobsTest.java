/*
 * Checks that per-mob multipliers saved to the Survie web API change a husk's health and damage,
 * and that emptying the settings puts it back to ×1. The static settings helper first PUTs the map
 * to /mobs/settings, then asks the server to re-read it with /monstres sync, then polls /monstres
 * etat until the reload shows. The test keeps that order, so /monstres voir reads values that are
 * already loaded.
 */
package com.dornetor.mod.server.survie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Husk;

import org.junit.jupiter.api.Test;

/** Mob tuning from the admin (the Survie API's /mobs/settings), as /monstres reads it. */
class SurvieMobsTest {
    /** The admin site saves its settings, then /monstres sync reads them again. */
    static void settings(Start s, Map<String, Object> settings) throws InterruptedException {
        assertTrue(SurvieApi.sendNow("PUT", "/mobs/settings", SurvieApi.obj("settings", settings)).ok());
        assertTrue(s.input("/monstres sync").contains("[chat] Réglages des monstres : relecture demandée"));
        String state = "[chat] {\"charge\":true,\"reglages\":" + settings.size() + ",";
        // Polls up to 100 times, 10 ms apart (about one second), for a status line that starts
        // with charge true and a reglages count equal to the map's size; one husk entry gives
        // "{\"charge\":true,\"reglages\":1,". If no such line ever comes, the loop just ends
        // without failing.
        for (int i = 0; i < 100 && s.input("/monstres etat").stream().noneMatch(l -> l.startsWith(state)); i++) Thread.sleep(10);
    }

    @Test
    void aTunedMobJoinsWithItsHealthAndDamageMultiplied() throws InterruptedException {
        Start s = Booted.get();
        s.player.teleportTo(-200.5, 64, 1260.5);
        settings(s, Map.of("minecraft:husk", Map.of("hp", 300, "dmg", 200)));
        // The husk is made only after the reload, because the multipliers are applied as it joins
        // the world.
        Husk husk = EntityType.HUSK.create(s.server.overworld());
        husk.moveTo(-200.5, 64, 1261.0, 0, 0);
        s.server.overworld().addFreshEntity(husk);
        // Base 20 PV halved for every monster (MonsterHealth), then ×3; damage 3 ×2.
        assertEquals(List.of("[chat] minecraft:husk · 30/30 PV, dégâts 6.0 · réglages : vie ×3,00, dégâts ×2,00"),
                s.input("/monstres voir").stream().filter(l -> l.startsWith("[chat]")).toList());
        // With an empty map the same husk reads back at ×1: base 20 halved gives 10/10 PV, and
        // damage stays 3.0.
        settings(s, Map.of());
        assertTrue(s.input("/monstres voir").contains("[chat] minecraft:husk · 10/10 PV, dégâts 3.0 · réglages : vie ×1,00, dégâts ×1,00"));
        husk.discard();
    }
}

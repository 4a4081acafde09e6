package com.dornetor.mod.server.map.bake;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

/** /cartecuire: the server bakes again every picture of the map, one lost included. */
class BakedMapTest {
    private static boolean waitFor(Start s, Path f) throws InterruptedException {
        for (int i = 0; i < 150 && !Files.exists(f); i++) {
            Thread.sleep(100);
            s.input("tick");
        }
        return Files.exists(f);
    }

    @Test
    void cartecuireBakesTheSpawnPictureAgain() throws Exception {
        Start s = Booted.get();
        // Les tuiles de la carte partent toutes les 30 s de jeu ; la cuisson suit.
        s.input("tick 620");
        Path spawn = s.server.getWorldPath(LevelResource.ROOT).resolve("smp_map/overworld/baked/0/0_0.png");
        assertTrue(waitFor(s, spawn));
        Files.delete(spawn);
        assertTrue(s.input("/cartecuire").contains("[chat] Carte : recalcul complet lancé (voir le journal)"));
        assertTrue(waitFor(s, spawn));
    }
}

package com.dornetor.mod.server.map.bake;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

/** /cartecuire: the server bakes again every picture of the map, a lost one included. */
class BakedMapTest {
    /** Waits (the game standing still) until the baking thread has written {@code f} after {@code since}. */
    private static boolean bakedAfter(Path f, long since) throws Exception {
        for (int i = 0; i < 1200; i++) {
            if (Files.exists(f) && Files.getLastModifiedTime(f).toMillis() >= since) return true;
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    void cartecuireBakesTheSpawnPictureAgain() throws Exception {
        Start s = Booted.get();
        Path baked = s.server.getWorldPath(LevelResource.ROOT).resolve("smp_map/overworld/baked");
        Path spawn = baked.resolve("0/0_0.png"), top = baked.resolve("5/0_0.png");
        // Les tuiles partent toutes les 30 s de jeu ; la cuisson qui suit finit par le haut de la pyramide.
        long t0 = System.currentTimeMillis() - 1000;
        // A block changed at the spawn, so its tile is exported again whatever the tests before left there.
        s.input("/setblock 1 70 1 minecraft:" + (s.server.overworld().getBlockState(new BlockPos(1, 70, 1)).isAir() ? "stone" : "air"));
        s.input("tick 620");
        assertTrue(bakedAfter(spawn, t0));
        long last;
        do {
            assertTrue(bakedAfter(top, Files.getLastModifiedTime(spawn).toMillis()));
            last = Files.getLastModifiedTime(spawn).toMillis();
            Thread.sleep(6000);
        } while (last != Files.getLastModifiedTime(spawn).toMillis());
        Files.delete(spawn);
        assertTrue(s.input("/cartecuire").contains("[chat] Carte : recalcul complet lancé (voir le journal)"));
        assertTrue(bakedAfter(spawn, 0));
    }
}

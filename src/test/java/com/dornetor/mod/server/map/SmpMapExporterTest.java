package com.dornetor.mod.server.map;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

/** /mapgen zone: an admin has the saved chunks of a rectangle read again into the map's tiles. */
class SmpMapExporterTest {
    @Test
    void mapgenZoneReadsTheSavedChunksOfTheRectangle() throws Exception {
        Start s = Booted.get();
        // Le monde enregistré : la région r.0.-3 tient le tronçon (2, -75), x 32..47, z -1200..-1185.
        Path region = s.server.getWorldPath(LevelResource.ROOT).resolve("region").resolve("r.0.-3.mca");
        Files.createDirectories(region.getParent());
        ByteBuffer file = ByteBuffer.allocate(8192);
        file.putInt((2 + 21 * 32) * 4, 2 << 8 | 1);
        Files.write(region, file.array());
        List<String> told = new ArrayList<>(s.input("/mapgen zone 32 -1200 47 -1185"));
        told.addAll(s.input("tick 5"));
        assertTrue(told.contains("[chat] Carte de overworld : zone 1 tuile(s) à relire"), told.toString());
        assertTrue(told.contains("[chat] Carte de overworld : zone relue (1 tuile(s))"), told.toString());
        Files.delete(region);
    }
}

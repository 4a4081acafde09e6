/*
 * Runs the server long enough to export overworld tiles, then calls MapBakeMain on them. The
 * picture it writes must have something drawn at its centre.
 */
package com.dornetor.mod.server.map.bake;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class MapBakeTest {
    @Test
    void theExportedOverworldTilesBakeIntoAPicture() throws Exception {
        Start s = Booted.get();
        s.input("tick 330");
        // The dimension folder is resolved relative to the working directory, under
        // target/test-run.
        Path dim = Path.of("target", "test-run", "world", "smp_map", "overworld");
        assertTrue(Files.isDirectory(dim.resolve("tiles")));
        Path out = Path.of("target", "test-run", "baked.png");
        // The arguments are the dimension folder, the catalogue JSON and PNG, the output file and
        // the four bounds -64 -64 64 64.
        MapBakeMain.main(new String[] {dim.toString(), "../../src/main/resources/data/foxdeathmod/map/catalog.json",
                "../../src/main/resources/data/foxdeathmod/map/catalog.png", out.toString(), "-64", "-64", "64", "64"});
        // >>> 24 takes the alpha byte of the ARGB pixel. A nonzero value means the middle of the
        // square was drawn.
        BufferedImage img = ImageIO.read(out.toFile());
        // The flat overworld's grass is drawn where the spawn stands.
        assertNotEquals(0, img.getRGB(img.getWidth() / 2, img.getHeight() / 2) >>> 24);
    }
}

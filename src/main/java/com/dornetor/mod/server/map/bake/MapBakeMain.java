/*
 * Bakes a block rectangle of one dimension into a single PNG from the command line, with the same
 * MapLooks, MapBaker and MapColumns2 the server uses. Arguments are the dimension folder, the
 * catalogue JSON and PNG, the output file, then x0 z0 x1 z1. Each tile is placed at 512 pixels per
 * step of u and v, and its time is printed.
 */
package com.dornetor.mod.server.map.bake;

import com.google.gson.Gson;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Cuit une zone en une seule image, hors du serveur.
 *
 * <pre>java ... MapBakeMain monde/smp_map/quartier catalog.json catalog.png out.png x0 z0 x1 z1</pre>
 */
public final class MapBakeMain {

    public static void main(String[] args) throws Exception {
        Path dim = Path.of(args[0]);
        List<String> states = Arrays.asList(
                new Gson().fromJson(Files.readString(dim.resolve("states.json")), String[].class));
        MapLooks looks;
        try (InputStream catalog = Files.newInputStream(Path.of(args[1]));
             InputStream catalogPng = Files.newInputStream(Path.of(args[2]))) {
            looks = new MapLooks(catalog, catalogPng);
        }
        // The palette comes from the dimension's own states.json, resolved against the given
        // catalogue.
        MapBaker baker = new MapBaker(looks.resolve(states), new MapColumns2(dim.resolve("tiles")));

        int x0 = Integer.parseInt(args[4]), z0 = Integer.parseInt(args[5]);
        int x1 = Integer.parseInt(args[6]), z1 = Integer.parseInt(args[7]);
        // Columns of tiles: 128 blocks each, floored so negative x works, e.g. x0 = -1 gives u0 =
        // -1.
        int u0 = Math.floorDiv(x0, 128);
        int u1 = Math.floorDiv(x1, 128);
        // The v range comes from the z bounds through MapBaker.SIN and COS with fixed height
        // offsets, like BakedMap's own bounds.
        int v0 = (int) Math.floor((z0 * MapBaker.SIN - 130 * MapBaker.COS) / 128.0F);
        int v1 = (int) Math.floor((z1 * MapBaker.SIN - 40 * MapBaker.COS) / 128.0F);

        BufferedImage img = new BufferedImage((u1 - u0 + 1) * 512,
                (v1 - v0 + 1) * 512, BufferedImage.TYPE_INT_ARGB);
        long t0 = System.currentTimeMillis();
        int n = 0, empty = 0;
        for (int v = v0; v <= v1; v++)
            for (int u = u0; u <= u1; u++) {
                long t = System.currentTimeMillis();
                int[] px = baker.bake(u, v);
                // Empty tiles are counted and leave their square of the output transparent.
                if (px == null) { empty++; continue; }
                img.setRGB((u - u0) * 512, (v - v0) * 512, 512, 512,
                        px, 0, 512);
                n++;
                System.out.println("tuile " + u + " " + v + " : " + (System.currentTimeMillis() - t) + " ms");
            }
        ImageIO.write(img, "png", new File(args[3]));
        System.out.println(n + " tuiles, " + empty + " vides, "
                + (System.currentTimeMillis() - t0) + " ms");
    }
}

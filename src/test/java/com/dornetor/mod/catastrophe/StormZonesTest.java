/*
 * Writes storm zones through the mod's HTTP API, using PUT /world/tempetes/zones with the
 * X-Plugin-Key header. It then reloads them with /tempetes recharger and waits for a
 * foxdeathmod:catastrophe payload showing a storm over the player. The first zone is in the
 * overworld around the origin. The second has no dim field and lies at 5000 5000, so the player is
 * moved into the quartier2 dimension to stand in it. Both zones last 60 minutes every 60 minutes
 * from anchor 0, so they are always active.
 */
package com.dornetor.mod.catastrophe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

class StormZonesTest {
    @Test
    void aZoneSetOnTheWebApiStartsAStormOverThePlayer() throws Exception {
        Start s = Booted.get();
        // The admin site writes the zone: always on (60 min every 60 min), round, 40 blocks around 0 0.
        String zone = "{\"id\":\"z1\",\"nom\":\"Orage\",\"type\":\"orage\",\"mode\":\"periodique\",\"toutesMin\":60,"
                + "\"dureeMin\":60,\"ancreMs\":0,\"x\":0,\"z\":0,\"r\":40,\"dim\":\"minecraft:overworld\"}";
        HttpResponse<String> put = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://127.0.0.1:" + s.api.port() + "/world/tempetes/zones"))
                .header("X-Plugin-Key", s.api.key()).PUT(HttpRequest.BodyPublishers.ofString(zone)).build(),
                HttpResponse.BodyHandlers.ofString());
        // On a status other than 200, the response body becomes the failure message.
        assertEquals(200, put.statusCode(), put.body());

        // The API answers on its own thread: tick (one second at a time) until the zone is read.
        List<String> seen = new ArrayList<>(s.input("/tempetes recharger"));
        String list = "";
        // Up to 50 rounds of 100 ms plus 20 ticks, until /tempetes lists the zone by its name. All
        // output, including the payload lines, is collected in seen.
        for (int i = 0; i < 50 && !list.contains("Orage"); i++) {
            Thread.sleep(100);
            seen.addAll(s.input("tick 20"));
            List<String> told = s.input("/tempetes");
            seen.addAll(told);
            list = String.join("\n", told);
        }
        // Another 20 ticks run after the zone is listed, and their output is added to seen before
        // the payload check.
        seen.addAll(s.input("tick 20"));
        assertTrue(list.contains("- Orage (rayon 40 en 0 0, 80 %) : EN COURS"), list);
        assertTrue(seen.contains("[payload] foxdeathmod:catastrophe"), String.join("\n", seen));
    }

    @Test
    void aZoneWithoutDimensionStormsOverTheQuarter() throws Exception {
        Start s = Booted.get();
        String zone = "{\"id\":\"z2\",\"nom\":\"Grain\",\"type\":\"orage\",\"mode\":\"periodique\",\"toutesMin\":60,"
                + "\"dureeMin\":60,\"ancreMs\":0,\"x\":5000,\"z\":5000,\"r\":40}";
        HttpResponse<String> put = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://127.0.0.1:" + s.api.port() + "/world/tempetes/zones"))
                .header("X-Plugin-Key", s.api.key()).PUT(HttpRequest.BodyPublishers.ofString(zone)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, put.statusCode(), put.body());
        // The zone JSON has no dim field, and the test expects the storm in foxdeathmod:quartier2,
        // where the player is moved to stand at the zone's centre.
        ServerLevel quartier = s.server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse("foxdeathmod:quartier2")));
        s.player.teleportTo(quartier, 5000.5, 64, 5000.5, 0, 0);
        try {
            s.input("tick 1");
            List<String> seen = new ArrayList<>(s.input("/tempetes recharger"));
            // The loop stops as soon as a catastrophe payload appears, or after 50 rounds.
            for (int i = 0; i < 50 && !seen.contains("[payload] foxdeathmod:catastrophe"); i++) {
                Thread.sleep(100);
                seen.addAll(s.input("tick 20"));
            }
            assertTrue(seen.contains("[payload] foxdeathmod:catastrophe"), String.join("\n", seen));
        } finally {
            // The player goes back to the overworld even if the test fails, so later tests do not
            // start in quartier2.
            s.player.teleportTo(s.server.overworld(), 0.5, 64, 0.5, 0, 0);
        }
    }
}

/*
 * Tests /argent, /eco give and /pay, and the periodic push of balances to the web API. told runs
 * one line of input and keeps only its chat and action bar lines. pocket reads the single /argent
 * reply as a number. The tests compare against that first reading rather than a fixed amount.
 */
package com.dornetor.mod.server.survie;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import host.Booted;
import host.Start;

import org.junit.jupiter.api.Test;

class SurviePocketTest {
    /** What the player read in the chat or on the action bar for one line of input. */
    static List<String> told(Start s, String line) {
        return s.input(line).stream().filter(l -> l.startsWith("[chat] ") || l.startsWith("[action bar] ")).toList();
    }

    static long pocket(Start s) {
        List<String> said = told(s, "/argent");
        assertEquals(1, said.size(), said.toString());
        // replaceAll turns "[chat] En poche : 42 pièces" into "42"; a line of any other shape is
        // left whole, and parseLong then throws.
        return Long.parseLong(said.get(0).replaceAll("\\[chat\\] En poche : (\\d+) pièces", "$1"));
    }

    @Test
    void argentAnswersWithTheSumInThePocket() {
        Start s = Booted.get();
        long before = pocket(s);
        // The expected amount is built from the reading taken just before, here before + 25.
        assertEquals(List.of("[chat] Dev : " + (before + 25) + " pièces"), told(s, "/eco give Dev 25"));
        assertEquals(List.of("[chat] En poche : " + (before + 25) + " pièces"), told(s, "/argent"));
    }

    @Test
    void changedBalanceIsPutToTheWebApiWithinThirtySeconds() throws Exception {
        Start s = Booted.get();
        told(s, "/eco give Dev 7");
        long now = pocket(s);
        // 600 ticks are 30 seconds at 20 ticks a second, the window named by the test.
        s.tick(600);
        // Reading /pockets needs the X-Plugin-Key header with the key of the API the host started.
        HttpRequest get = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + s.api.port() + "/pockets"))
                .header("X-Plugin-Key", s.api.key()).build();
        long onApi = -1;
        // Up to 100 reads, 20 ms apart; onApi stays -1 if the player's row never shows up, so the
        // final assertion fails.
        for (int i = 0; i < 100 && onApi != now; i++) {
            Thread.sleep(20);
            for (JsonElement row : JsonParser.parseString(HttpClient.newHttpClient()
                    .send(get, HttpResponse.BodyHandlers.ofString()).body()).getAsJsonArray()) {
                if (row.getAsJsonObject().get("uuid").getAsString().equals(s.player.getUUID().toString()))
                    onApi = row.getAsJsonObject().get("amount").getAsLong();
            }
        }
        assertEquals(now, onApi);
    }

    @Test
    void payingYourselfOrNothingMovesNoCoins() {
        Start s = Booted.get();
        told(s, "/eco give Dev 10");
        long before = pocket(s);
        // Paying yourself produces no chat or action bar line at all.
        assertEquals(List.of(), told(s, "/pay Dev 5"));
        // The command's argument parser rejects zero before any payment runs, and replies with its
        // own message.
        assertEquals(List.of("[chat] Long must not be less than 1, found 0 at position 8: pay Dev <--[HERE]"),
                told(s, "/pay Dev 0"));
        assertEquals(before, pocket(s));
    }
}

/*
 * Checks the /succes admin command through the chat. An unknown achievement is refused. Giving
 * "capitaine" adds it to the player's unlocks and raises the points. Taking it back removes it and
 * returns the points to their earlier value. Each reading of the sheet runs the json subcommand
 * and parses the chat line it prints.
 */
package com.dornetor.mod.succes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.Booted;
import host.Start;

import org.junit.jupiter.api.Test;

/** /succes: an admin gives and takes back an achievement; the sheet follows. */
class SuccesTest {
    private final Start s = Booted.get();

    private JsonObject sheet() {
        String line = s.input("/succes json Dev").stream().filter(l -> l.startsWith("[chat] {")).findFirst().orElseThrow();
        // substring(7) drops the seven characters of "[chat] ", leaving only the JSON object.
        return JsonParser.parseString(line.substring(7)).getAsJsonObject();
    }

    @Test
    void givenThenTakenBackChangesTheUnlocksAndThePoints() {
        s.input("tick 35");
        s.client.setScreen(null);
        int before = sheet().get("points").getAsInt();
        assertTrue(s.input("/succes donner Dev rien_du_tout").contains("[chat] Succès inconnu"));
        s.input("/succes donner Dev capitaine");
        JsonObject after = sheet();
        assertTrue(after.get("debloques").toString().contains("\"capitaine\""), after.toString());
        assertTrue(after.get("points").getAsInt() > before, after.toString());
        assertTrue(s.input("/succes retirer Dev capitaine").contains("[chat] Retiré : capitaine"));
        assertFalse(sheet().get("debloques").toString().contains("\"capitaine\""));
        // Checking for equality, and not just a drop, shows that the take-back removes exactly
        // what the gift added.
        assertEquals(before, sheet().get("points").getAsInt());
    }
}

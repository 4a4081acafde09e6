/*
 * Sends a talent pick the way the client's talents tab would, and checks that it only counts while
 * the admin has opened the trees. With the trees closed, the pick shows nothing on the action bar.
 * With them open, pick R on mining level 1 shows "Rendement" and fills the first of 30 positions
 * in the admin's view, and a reset empties them all. The finally closes the trees again for later
 * tests.
 */
package com.dornetor.mod.talent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.client.story.StoryClient;
import com.google.gson.JsonParser;

import host.Booted;
import host.Start;

import java.util.List;

import org.junit.jupiter.api.Test;

/** /talents: an admin opens the job talent trees, a player picks a talent, the admin resets it. */
class JobTalentsTest {
    private final Start s = Booted.get();

    /** The player's pick, as the talents tab sends it; returns what was shown. */
    private List<String> pick(String p) {
        // Lines before this index were seen earlier, so only what the pick caused is returned.
        int from = s.seen.size();
        StoryClient.send("talents.choose", JsonParser.parseString("{\"job\":\"mining\",\"level\":1,\"pick\":\"" + p + "\"}").getAsJsonObject());
        s.input("tick 1");
        synchronized (s.seen) {
            return List.copyOf(s.seen.subList(from, s.seen.size()));
        }
    }

    private String miningPicks() {
        return s.input("/talents voir Dev").stream().filter(l -> l.startsWith("[chat] mining niv. ")).findFirst().orElseThrow();
    }

    @Test
    void aPickIsKeptOnlyWhileTheTreesAreOpenAndAResetClearsIt() {
        s.input("tick 35");
        s.client.setScreen(null);
        s.input("/talents fermer");
        assertTrue(pick("R").stream().noneMatch(l -> l.startsWith("[action bar]")));
        assertTrue(s.input("/talents ouvrir").contains("[chat] Arbres de talents : ouverts sur ce serveur"));
        try {
            List<String> shown = pick("R");
            assertTrue(shown.contains("[action bar] Talent choisi : Rendement"), shown.toString());
            // R followed by 29 dots makes 30 positions, with only the first taken.
            assertTrue(miningPicks().endsWith(" : R" + ".".repeat(29)));
            s.input("/talents remettre Dev mining");
            assertTrue(miningPicks().endsWith(" : " + ".".repeat(30)));
        } finally {
            s.input("/talents fermer");
        }
    }
}

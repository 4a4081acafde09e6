/*
 * Checks that an armed abandon on the Quests tab does not carry over to another quest once the
 * armed quest leaves the journal. The test saves two one-stage quest documents through StoryApi
 * and waits until the server catalog holds both. It then starts both for "Dev" and waits until the
 * client's QuestJournalState lists them. Clicks at fixed screen coordinates follow quest A, then
 * arm abandon on quest B. B is reset on the server, and the screen must show A with a plain
 * abandon button. The finally block untracks, resets, deletes and reloads, whatever the outcome.
 */
package com.dornetor.mod.client.screen.tab;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.client.story.QuestJournalState;
import com.dornetor.mod.client.story.QuestPins;
import com.dornetor.mod.client.story.StoryClient;
import com.dornetor.mod.story.server.StoryApi;
import com.dornetor.mod.story.server.StoryServer;
import com.google.gson.JsonObject;

import host.Booted;
import host.Start;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/** The Quests tab's abandon asks a second click, on the quest it was armed on. */
class QuestsTabRendererTest {
    private final Start s = Booted.get();

    /**
     * Polls at most 200 rounds of a 10 ms sleep plus one game tick, so about 2 s and 200 ticks,
     * then asserts the condition so a wait that never succeeds fails the test.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            s.input("tick 1");
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Builds a minimal quest document: one stage "a" with one talk objective aimed at npc_x, and
     * no actions or rewards; id and name are spliced in unescaped, so they must hold no quote
     * characters.
     */
    private static String quest(String id, String name) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"summary\":\"\",\"category\":\"side\",\"level\":1,\"repeatable\":\"none\","
                + "\"stages\":[{\"id\":\"a\",\"title\":\"Étape\",\"description\":\"\",\"next\":\"\",\"objectives\":[{\"id\":\"o\",\"type\":\"talk\",\"npc\":\"npc_x\",\"label\":\"Parler\"}],"
                + "\"actions\":[],\"rewards\":[]}],\"rewards\":[]}";
    }

    private boolean inJournal(String id) {
        return QuestJournalState.quests().stream().anyMatch(q -> q.id().equals(id));
    }

    @Test
    void anAbandonArmedOnAQuestThatLeavesTheJournalIsNotArmedOnTheNextOne() throws Exception {
        s.input("tick 35"); // past the class screen that a new player gets after joining
        s.client.setScreen(null);
        StoryServer story = StoryServer.get();
        assertTrue(StoryApi.putDoc("quests", "essai_a", quest("essai_a", "Essai A")));
        assertTrue(StoryApi.putDoc("quests", "essai_b", quest("essai_b", "Essai B")));
        try {
            s.input("/pnj recharger");
            // Starting a quest before both documents are in the server catalog would find nothing,
            // so the test waits for both.
            await(() -> story.catalog().quest("essai_a") != null && story.catalog().quest("essai_b") != null);
            s.input("/story start Dev essai_a");
            s.input("/story start Dev essai_b");
            await(() -> inJournal("essai_a") && inJournal("essai_b"));
            s.input("key key.inventory");
            // The clicks below use fixed coordinates, so they rely on the inventory screen already
            // being open and laid out.
            Thread.sleep(1000);
            s.input("mouse 190 10"); // Quêtes
            s.input("mouse 40 78"); // Essai A
            s.input("mouse 310 220"); // Suivre
            s.input("mouse 40 95"); // Essai B
            s.input("mouse 150 220"); // Abandonner: armed
            // The button at 148,218 reads "Confirmer l'abandon" only while the abandon is armed;
            // the second click would confirm it.
            assertTrue(s.input("screen").contains("  Confirmer l'abandon  @148,218"));
            s.input("/story reset Dev essai_b");
            await(() -> !inJournal("essai_b"));
            // After B leaves the journal, the detail pane must show A, and the same button must be
            // back to "Abandonner", not armed.
            List<String> shown = s.input("screen");
            assertTrue(shown.contains("  ESSAI A  @246,43"), shown.toString());
            assertTrue(shown.contains("  Abandonner  @148,218"), shown.toString());
        } finally {
            s.client.setScreen(null);
            // Both the local pin and the server's tracked quest are cleared, the latter by sending
            // an empty quest.track.
            QuestPins.remove("essai_a"); // no longer followed, as "Ne plus suivre" does
            StoryClient.send("quest.track", new JsonObject());
            s.input("/story reset Dev essai_a");
            s.input("/story reset Dev essai_b");
            StoryApi.deleteDoc("quests", "essai_a");
            StoryApi.deleteDoc("quests", "essai_b");
            s.input("/pnj recharger");
        }
    }
}

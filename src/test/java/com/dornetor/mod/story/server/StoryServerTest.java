/*
 * Both tests publish documents through StoryApi.putDoc, reload them with /pnj recharger, wait with
 * await, reset Dev's story and start a quest. They then click the spawned NPC and drive its
 * dialogue screen with key presses between short ticks. Finally they check the quest stage and
 * reset again. await is public and static, and MaitreEntrainementTest and StoryTriggersTest use it
 * as well.
 */
package com.dornetor.mod.story.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.client.story.QuestJournalState;
import com.dornetor.mod.client.story.StoryDialogueScreen;
import com.dornetor.mod.entity.npc.FoxNpcEntity;
import com.dornetor.mod.server.survie.SurviePocket;
import com.mojang.blaze3d.platform.InputConstants;

import host.Booted;
import host.Start;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** /pnj and /story: NPCs come from the web API's catalogue; a started quest is in the journal; talking to its NPC moves it on. */
public class StoryServerTest {
    private final Start s = Booted.get();

    /** The catalogue and the player's state load off the server thread. */
    public static void await(Start s, BooleanSupplier done) throws InterruptedException {
        // Checks the condition before each round; up to 200 rounds of a 10 ms sleep and one tick
        // give about 2 s of waiting.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            s.input("tick 1");
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    private String journalStage() {
        // Reads the client's journal and returns the title of the arrival quest's current stage,
        // or null if that quest is not in the journal.
        return QuestJournalState.quests().stream().filter(q -> q.id().equals(ArrivalStory.QUEST))
                .map(q -> q.stage().title()).findFirst().orElse(null);
    }

    @Test
    void talkingToTheNpcOfTheQuestEndsItsStage() throws Exception {
        s.input("tick 35");
        s.client.setScreen(null);
        StoryServer story = StoryServer.get();
        // The NPC document carries this server's id and a position at -1300.5 64 3.5, where the
        // box below looks for it.
        assertTrue(StoryApi.putDoc("npcs", "npc_charpentier", "{\"id\":\"npc_charpentier\",\"name\":\"Léon\",\"server\":\""
                + story.serverId() + "\",\"position\":{\"x\":-1300.5,\"y\":64,\"z\":3.5}}"));
        assertTrue(s.input("/pnj recharger").contains("[chat] Catalogue en rechargement"));
        await(s, () -> story.catalog().npc("npc_charpentier") != null && story.catalog().quest(ArrivalStory.QUEST) != null);
        List<String> shown = s.input("/pnj");
        // The status line must report the catalogue as loaded and the player's state as loaded;
        // the full output is the failure message.
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[chat] Catalogue v") && l.contains(" PNJ, chargé : true) · ton état : chargé")), shown.toString());

        // Resets first, so the quest starts fresh whatever earlier runs left behind.
        s.input("/story reset Dev");
        assertTrue(s.input("/story start Dev arrivee_quartier").contains("[chat] Quête lancée"));
        // Waits until the client journal shows the first stage, "Chez Léon".
        await(s, () -> "Chez Léon".equals(journalStage()));

        FoxNpcEntity npc = s.server.overworld().getEntitiesOfClass(FoxNpcEntity.class, new AABB(-1302, 60, 2, -1299, 68, 5)).get(0);
        s.player.teleportTo(-1299.5, 64, 3.5);
        // An empty hand keeps the click a plain interaction with the NPC.
        s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        s.input("click " + npc.getX() + " " + npc.getY() + " " + npc.getZ());
        s.input("tick 1");
        // Prints the current screen in the failure message if the dialogue did not open.
        assertTrue(s.client.screen instanceof StoryDialogueScreen, String.valueOf(s.client.screen));
        s.client.screen.keyPressed(InputConstants.KEY_SPACE, 0, 0);
        // The text shows once the box has slid in (350 ms).
        Thread.sleep(400);
        String text = String.join("\n", s.input("screen"));
        assertTrue(text.contains("Ah, te voilà chez moi !"), text);
        // The balance is read before the talk ends, so the next line can check the exact 200 gain.
        long money = SurviePocket.get(s.player.getUUID());
        // "C'était un sacré voyage !", then "Merci, Léon !" ends the talk.
        for (int i = 0; i < 2; i++) {
            s.input("tick 2");
            // Each round skips the slide-in with space, then picks the first choice with key 1.
            s.client.screen.keyPressed(InputConstants.KEY_SPACE, 0, 0);
            s.client.screen.keyPressed(InputConstants.KEY_1, 0, 0);
        }
        await(s, () -> "Un poste pour ton bateau".equals(journalStage()));
        // The next stage's action pays the 200 coins.
        assertEquals(money + 200, SurviePocket.get(s.player.getUUID()));
        // Resets the story and closes the screen, so other tests do not inherit the quest or the
        // dialogue.
        s.input("/story reset Dev");
        s.client.setScreen(null);
    }

    /** Declining an offer goes back to the hub; the talk objective picked there is still completed. */
    @Test
    void aTalkAfterADeclinedOfferEndsItsStage() throws Exception {
        s.input("tick 35");
        s.client.setScreen(null);
        StoryServer story = StoryServer.get();
        assertTrue(StoryApi.putDoc("npcs", "npc_hugo", "{\"id\":\"npc_hugo\",\"name\":\"Hugo\",\"server\":\""
                + story.serverId() + "\",\"position\":{\"x\":-1310.5,\"y\":64,\"z\":3.5}}"));
        // q_offre is given by npc_hugo, so the hub shows it as an offer. Its reach objective at
        // 500 500 is never met during the test.
        assertTrue(StoryApi.putDoc("quests", "q_offre", "{\"id\":\"q_offre\",\"name\":\"Une offre\",\"giver\":\"npc_hugo\","
                + "\"stages\":[{\"id\":\"s1\",\"objectives\":[{\"id\":\"o\",\"type\":\"reach\",\"x\":500,\"z\":500}]}]}"));
        // q_parler's first stage needs a talk with npc_hugo and leads to s2, whose far-off
        // objective keeps the quest open for the check.
        assertTrue(StoryApi.putDoc("quests", "q_parler", "{\"id\":\"q_parler\",\"name\":\"Voir Hugo\",\"stages\":["
                + "{\"id\":\"s1\",\"next\":\"s2\",\"objectives\":[{\"id\":\"parler\",\"type\":\"talk\",\"npc\":\"npc_hugo\"}]},"
                + "{\"id\":\"s2\",\"objectives\":[{\"id\":\"o\",\"type\":\"reach\",\"x\":500,\"z\":500}]}]}"));
        s.input("/pnj recharger");
        await(s, () -> story.catalog().npc("npc_hugo") != null && story.catalog().quest("q_parler") != null);
        s.input("/story reset Dev");
        assertTrue(s.input("/story start Dev q_parler").contains("[chat] Quête lancée"));

        FoxNpcEntity npc = s.server.overworld().getEntitiesOfClass(FoxNpcEntity.class, new AABB(-1312, 60, 2, -1309, 68, 5)).get(0);
        s.player.teleportTo(-1309.5, 64, 3.5);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        s.input("click " + npc.getX() + " " + npc.getY() + " " + npc.getZ());
        // The hub: "Voir Hugo", "Une offre", "Au revoir." ; the offer, "Pas maintenant." back to the hub, then "Voir Hugo".
        for (int row : new int[]{1, 1, 0}) {
            s.input("tick 2");
            s.client.screen.keyPressed(InputConstants.KEY_SPACE, 0, 0);
            s.client.screen.keyPressed(InputConstants.KEY_1 + row, 0, 0);
        }
        // Hugo's line has no choice: it is read, then continued.
        for (int i = 0; i < 2; i++) {
            s.input("tick 2");
            s.client.screen.keyPressed(InputConstants.KEY_SPACE, 0, 0);
        }
        s.input("tick 2");
        // Reads the stage from the server's player state, not from the client journal.
        assertEquals("s2", story.player(s.player).quest("q_parler").stage);
        s.input("/story reset Dev");
        s.client.setScreen(null);
    }
}

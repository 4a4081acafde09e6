package host;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.dornetor.mod.voice.ModVoiceGroupManager;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The start's lines that go through the client: the drawn world, look and use, held keys, plain keys, a player speaking. */
class StartClientInputTest {
    private final Start s = Booted.get();

    @AfterEach
    void clean() {
        s.client.setScreen(null);
        s.input("release key.sneak");
    }

    /** The gui position where `screen` shows that text, or a failure. */
    private String at(String text) {
        for (String line : s.input("screen")) {
            if (line.startsWith("  " + text + "  @")) {
                String[] p = line.substring(line.lastIndexOf('@') + 1).split("[, ]");
                return (Integer.parseInt(p[0]) + 3) + " " + (Integer.parseInt(p[1]) + 3);
            }
        }
        return fail("'" + text + "' not drawn on " + s.screen());
    }

    @Test
    void lookAndUseOpenTheAltarWhosePanelsAreDrawnInTheWorldAndClicked() throws InterruptedException {
        s.input("/setblock 3 64 0 foxdeathmod:cubee_altar");
        assertTrue(s.input("look 3.5 64.5 0.5").contains("[look] foxdeathmod:cubee_altar at 3, 64, 0 west"));
        assertTrue(s.input("use").contains("[screen] AltarScreen Autel des Cubees"));
        Thread.sleep(400); // the panels unfold for 300 ms before they can be clicked
        s.input("screen");
        assertTrue(s.input("mouse " + at("Quitter")).contains("[screen] closed"));
        s.input("/setblock 3 64 0 minecraft:air");
    }

    @Test
    void aHeldSneakKeyReachesTheServerUntilReleased() {
        s.input("press key.sneak");
        s.input("tick 1");
        assertTrue(s.player.isShiftKeyDown());
        s.input("release key.sneak");
        s.input("tick 1");
        assertFalse(s.player.isShiftKeyDown());
    }

    @Test
    void plainKeysClearAndSendTheChatLine() {
        s.input("tick 40"); // what the story opens after a login comes first
        s.client.setScreen(null);
        s.input("key key.chat");
        s.input("type hello!");
        s.input("key key.keyboard.backspace");
        List<String> sent = s.input("key key.keyboard.enter");
        assertTrue(sent.stream().anyMatch(l -> l.startsWith("[chat]") && l.endsWith("Dev » hello")), sent.toString());
    }

    @Test
    void aPlayerSpeakingNearDevIsHeardAndTalking() {
        s.input("join Voix");
        assertTrue(s.input("speak Voix").contains("[voice] Voix (near)"));
        assertTrue(ModVoiceGroupManager.isTalking(s.server.getPlayerList().getPlayerByName("Voix").getUUID()));
    }
}

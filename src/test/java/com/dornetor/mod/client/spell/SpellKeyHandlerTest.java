/*
 * Presses the mod's key bindings on a booted client and reads what the host reports back: screens
 * opened, payloads received, action bar lines and spell casts. Before each test, noScreen lets the
 * welcome class screen appear and then closes it. After each test, closeScreen clears whatever a
 * test left open. press returns the key's own output plus three ticks, so replies that go through
 * the server are included. The spell slot test swaps in a ServerBridge listener and removes it
 * again in a finally block.
 */
package com.dornetor.mod.client.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.bridge.ServerBridge;
import com.dornetor.mod.client.guide.GuideScreen;
import com.dornetor.mod.client.screen.MMOInventoryScreen;
import com.dornetor.mod.client.screen.SocialScreen;

import host.Booted;
import host.Start;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The menu keys a player presses in the world (the first commit's SpellKeyHandler). */
class SpellKeyHandlerTest {
    private final Start s = Booted.get();

    /**
     * About 30 ticks after joining, the welcome opens the class choice over everything; let it
     * come and close it, so a key press meets no open screen.
     */
    @BeforeEach
    void noScreen() {
        s.input("tick 35");
        s.client.setScreen(null);
    }

    @AfterEach
    void closeScreen() {
        s.client.setScreen(null);
    }

    /** A key press, then the ticks the command it sends needs to reach the server and come back. */
    private List<String> press(String key) {
        // The key's lines are copied into a new list so that the tick output can be appended to
        // them.
        List<String> shown = new ArrayList<>(s.input("key " + key));
        shown.addAll(s.input("tick 3"));
        return shown;
    }

    @Test
    void guideKeyOpensTheGuideBookOnItsFirstPage() {
        // The host reports each screen that opens as a "[screen]" line, here the guide with its
        // title.
        assertTrue(press("key.foxdeathmod.open_guide").contains("[screen] GuideScreen Livre"));
        String text = String.join("\n", s.input("screen"));
        assertTrue(text.contains("  BIENVENUE"), text);
        // The page names the key the player has bound (U by default).
        assertTrue(text.contains("  touche u."), text);
    }

    @Test
    void teamKeyOpensTheFriendsAndTeamScreen() {
        List<String> shown = press("key.foxdeathmod.open_team");
        // The team key goes through the server: the open_social_screen payload must come back
        // before SocialScreen is shown.
        assertTrue(shown.contains("[payload] foxdeathmod:open_social_screen"), shown.toString());
        assertTrue(s.client.screen instanceof SocialScreen, String.valueOf(s.client.screen));
        String text = String.join("\n", s.input("screen"));
        assertTrue(text.contains("  AMIS & ÉQUIPE"), text);
    }

    @Test
    void aSpellSlotKeySendsItsSlotToTheServersCaster() {
        List<String> cast = new ArrayList<>();
        // The listener records "uuid slot" for each cast; it is reset to null in finally so no
        // later test writes into this list.
        ServerBridge.setSpellSlotCastListener((player, slot) -> cast.add(player + " " + slot));
        try {
            press("key.foxdeathmod.spell_slot_3");
        } finally {
            ServerBridge.setSpellSlotCastListener(null);
        }
        // Pressing spell_slot_3 must deliver slot 2, so slots reach the caster counted from zero.
        assertEquals(List.of(s.player.getUUID() + " 2"), cast);
    }

    @Test
    void questsAndJobsKeysOpenTheirTabs() {
        press("key.foxdeathmod.open_quests");
        assertTrue(s.client.screen instanceof MMOInventoryScreen, String.valueOf(s.client.screen));
        String quests = String.join("\n", s.input("screen"));
        assertTrue(quests.contains("  Aucune quête pour l'instant"), quests);
        // The quests screen is closed first, because a key pressed over an open screen is dropped,
        // as the last test checks.
        s.client.setScreen(null);
        press("key.foxdeathmod.open_skills");
        assertTrue(s.client.screen instanceof MMOInventoryScreen, String.valueOf(s.client.screen));
        String jobs = String.join("\n", s.input("screen"));
        assertTrue(jobs.contains("  COMMENT PROGRESSER") && jobs.contains("  Bûcheronnage"), jobs);
    }

    @Test
    void jobSkillKeyAsksForATool() {
        s.input("/talents ouvrir");
        // With an empty main hand the job skill finds no tool; talents are opened before the press
        // and closed after it.
        s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        List<String> shown = press("key.foxdeathmod.job_skill");
        s.input("/talents fermer");
        assertTrue(shown.contains("[action bar] Prends ta pioche, ta hache ou ta houe en main pour lancer une compétence de métier."), shown.toString());
    }

    @Test
    void mountKeyWithoutAMountSaysSoOnTheActionBar() {
        List<String> shown = press("key.foxdeathmod.drakonin_toggle");
        assertTrue(shown.contains("[action bar] Tu n'as pas encore de monture."), shown.toString());
        // No screen may open: the missing mount is reported on the action bar only.
        assertNull(s.client.screen);
    }

    @Test
    void pressesMadeOverAnOpenScreenAreDroppedNotReplayedLater() {
        press("key.foxdeathmod.open_guide");
        assertTrue(s.client.screen instanceof GuideScreen);
        // Over the guide, the team and mount keys do nothing ...
        List<String> shown = press("key.foxdeathmod.open_team");
        shown.addAll(press("key.foxdeathmod.drakonin_toggle"));
        assertTrue(s.client.screen instanceof GuideScreen, String.valueOf(s.client.screen));
        assertFalse(shown.contains("[payload] foxdeathmod:open_social_screen"), shown.toString());
        assertFalse(shown.stream().anyMatch(l -> l.startsWith("[action bar]")), shown.toString());
        // ... and are not kept for when it closes.
        s.client.setScreen(null);
        // Three more ticks with no screen open must produce no screen, action bar or social
        // payload line, so the dropped presses were not queued.
        assertEquals(List.of(), s.input("tick 3").stream()
                .filter(l -> l.startsWith("[screen]") || l.startsWith("[action bar]")
                        || l.equals("[payload] foxdeathmod:open_social_screen"))
                .toList());
        assertNull(s.client.screen);
    }
}

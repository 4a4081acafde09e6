/*
 * Runs /amis and checks that the server sends the open_social_screen payload and the client then
 * shows the social screen with its friends section heading and add-friend entry.
 */
package com.dornetor.mod.server.survie;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.client.screen.SocialScreen;

import host.Booted;
import host.Start;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** /amis opens the social panel on its friends tab. */
class SurvieSocialFriendsTest {
    @Test
    void amisOpensTheFriendsTab() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        // Lines from /amis and from the next two ticks are gathered, because the screen opens on
        // the client only after the payload is handled.
        List<String> shown = new ArrayList<>(s.input("/amis"));
        shown.addAll(s.input("tick 2"));
        assertTrue(shown.contains("[payload] foxdeathmod:open_social_screen"), shown.toString());
        assertTrue(s.client.screen instanceof SocialScreen, String.valueOf(s.client.screen));
        String text = String.join("\n", s.screen());
        // The screen lines are joined so that the order "AMIS & ÉQUIPE" then "AMIS" can be matched
        // as one string.
        assertTrue(text.contains("  AMIS & ÉQUIPE\n  AMIS\n") && text.contains("  + Ajouter un ami"), text);
        s.client.setScreen(null);
    }
}

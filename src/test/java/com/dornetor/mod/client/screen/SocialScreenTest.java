package com.dornetor.mod.client.screen;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import host.Booted;
import host.Start;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Creating and leaving a team from the friends & team screen (key O). */
class SocialScreenTest {
    private final Start s = Booted.get();

    @BeforeEach
    void openWithoutTeam() {
        // The world is kept between runs: start without a team. About 30 ticks after joining, the
        // welcome opens the class choice: let it come first, then close it.
        s.input("/equipe quitter");
        s.input("tick 35");
        s.client.setScreen(null);
        s.input("key key.foxdeathmod.open_team");
        s.input("tick 3");
        assertTrue(s.client.screen instanceof SocialScreen, String.valueOf(s.client.screen));
    }

    @AfterEach
    void closeScreen() {
        s.client.setScreen(null);
        s.input("/equipe quitter");
    }

    private AbstractWidget widget(String message) {
        for (var c : s.client.screen.children()) {
            if (c instanceof AbstractWidget w && w.getMessage().getString().equals(message)) return w;
        }
        fail("no widget '" + message + "' on " + s.input("screen"));
        return null;
    }

    /** Clicks the widget as the mouse would, then ticks until the server's answer is back. */
    private List<String> click(String message) {
        AbstractWidget w = widget(message);
        int from = s.seen.size();
        // The payload reaches the server at once; some answers come back only after the web API.
        assertTrue(s.client.screen.mouseClicked(w.getX() + 2, w.getY() + 2, 0));
        long until = System.currentTimeMillis() + 10_000;
        while (shownSince(from).stream().noneMatch(l -> l.startsWith("[action bar]"))
                && System.currentTimeMillis() < until) {
            s.input("tick");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return shownSince(from);
    }

    private List<String> shownSince(int from) {
        synchronized (s.seen) {
            return new ArrayList<>(s.seen.subList(from, s.seen.size()));
        }
    }

    private String text() {
        return String.join("\n", s.screen());
    }

    @Test
    void createsATeamByNameAndLeavesIt() {
        ((EditBox) widget("Nom de l'équipe")).setValue("Renards");
        List<String> shown = click("Créer l'équipe");
        assertTrue(shown.contains("[action bar] Équipe « Renards » créée — invitez vos amis !"), shown.toString());
        String team = text();
        assertTrue(team.contains("  Renards\n  1 membre") && team.contains("  Chef"), team);
        // Its owner may invite, and leaving dissolves it.
        assertTrue(team.contains("  + Inviter un joueur\n  Dissoudre l'équipe"), team);
        shown = click("Dissoudre l'équipe");
        assertTrue(shown.contains("[action bar] Équipe dissoute."), shown.toString());
        assertTrue(text().contains("  CRÉER UNE ÉQUIPE"));
    }

    @Test
    void aBlankNameGivesTheTeamItsOwnersName() {
        ((EditBox) widget("Nom de l'équipe")).setValue("   ");
        List<String> shown = click("Créer l'équipe");
        assertTrue(shown.contains("[action bar] Équipe « Équipe de Dev » créée — invitez vos amis !"), shown.toString());
        assertTrue(text().contains("  Équipe de Dev"));
    }
}

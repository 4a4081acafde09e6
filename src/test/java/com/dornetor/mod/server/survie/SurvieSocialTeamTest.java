/*
 * Drives /equipe through create, invite, accept, leave and dissolve with two server players: the
 * test's own player Dev and a second one, Recrue, put into the player list. bar runs one command
 * as a chosen player on the server thread. It then ticks and collects every line added to s.seen
 * since the command, until an action bar line appears or ten seconds pass. The replies come after
 * the web API answers, so each step waits this way before the next one starts.
 */
package com.dornetor.mod.server.survie;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import host.Booted;
import host.Start;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** /equipe: a leader invites another player, who accepts, then leaves, by the commands. */
class SurvieSocialTeamTest {
    private final Start s = Booted.get();

    /** What the players were shown for a command, once the web API has answered on the action bar. */
    private List<String> bar(ServerPlayer who, String command) {
        // Index into the shared seen log, so that only lines produced from here on are returned.
        int from = s.seen.size();
        // The command goes without its slash and is queued on the server thread through execute.
        s.server.execute(() -> who.connection.handleChatCommand(command));
        List<String> shown = List.of();
        for (long until = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < until
                && shown.stream().noneMatch(l -> l.startsWith("[action bar] ")); ) {
            s.input("tick");
            // seen is copied under its own lock while ticks keep adding lines to it.
            synchronized (s.seen) {
                shown = new ArrayList<>(s.seen.subList(from, s.seen.size()));
            }
        }
        // If ten seconds pass first, the list may be empty or hold no action bar line.
        return shown;
    }

    @Test
    void anInvitedPlayerAcceptsThenLeavesTheTeam() {
        // The UUID is derived from "OfflinePlayer:Recrue", so the guest gets the same id on every
        // run.
        ServerPlayer guest = new ServerPlayer(s.server, s.server.overworld(), new GameProfile(
                UUID.nameUUIDFromBytes("OfflinePlayer:Recrue".getBytes(StandardCharsets.UTF_8)), "Recrue"));
        s.server.getPlayerList().placeNewPlayer(guest);
        // Leaving first clears any team Dev is still in; the reply to it is ignored.
        bar(s.player, "equipe quitter");
        assertTrue(bar(s.player, "equipe creer Meute").contains("[action bar] Équipe « Meute » créée — invitez vos amis !"));
        List<String> invite = bar(s.player, "equipe inviter Recrue");
        assertTrue(invite.contains("[action bar] Invitation envoyée à Recrue."), invite.toString());
        // Lines shown to the guest carry the "[Recrue]" prefix, and Dev's lines carry none.
        assertTrue(invite.contains("[Recrue] [chat] Dev vous invite dans « Meute » — [rejoindre]"), invite.toString());
        List<String> accept = bar(guest, "equipe accepter");
        assertTrue(accept.contains("[Recrue] [action bar] Vous avez rejoint l'équipe !") && accept.contains("[action bar] Recrue a rejoint l'équipe."), accept.toString());
        List<String> leave = bar(guest, "equipe quitter");
        assertTrue(leave.contains("[Recrue] [action bar] Vous avez quitté l'équipe.") && leave.contains("[action bar] Recrue a quitté l'équipe."), leave.toString());
        // Once the guest has left, Dev is alone, and leaving dissolves the team.
        assertTrue(bar(s.player, "equipe quitter").contains("[action bar] Équipe dissoute."));
        s.server.getPlayerList().remove(guest);
    }
}

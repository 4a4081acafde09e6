package com.dornetor.mod.voice;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.plugins.VoicechatStandIn;

import host.Booted;
import host.Start;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The voice chat plugin is hosted: a team made by command gets its own voice group, with its leader in it. */
class VoiceGroupsTest {
    @Test
    void aNewTeamMakesAVoiceGroupHoldingItsLeader() throws InterruptedException {
        Start s = Booted.get();
        VoicechatStandIn.Server voice = VoicechatStandIn.hosted().server();
        s.input("/equipe quitter");
        s.input("tick 20");
        List<Group> before = new ArrayList<>(voice.getGroups());
        s.input("/equipe creer Renards");
        Group renards = null;
        for (long end = System.currentTimeMillis() + 10_000; renards == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            s.input("tick");
            Group g = voice.getConnectionOf(s.player.getUUID()).getGroup();
            if (g != null && g.getName().equals("Renards") && voice.getGroups().contains(g) && !before.contains(g)) renards = g;
        }
        assertNotNull(renards);
        s.input("/equipe quitter");
    }

    @Test
    void aMemberWhoLeavesAtOnceIsNotPutBackInTheGroup() throws InterruptedException {
        Start s = Booted.get();
        VoicechatStandIn.Server voice = VoicechatStandIn.hosted().server();
        s.input("join Louve");
        ServerPlayer louve = s.server.getPlayerList().getPlayerByName("Louve");
        try {
            s.input("/equipe quitter");
            // A name no other test gives its team: what was seen before this test cannot end the wait.
            s.input("/equipe creer Hurleurs");
            for (long end = System.currentTimeMillis() + 10_000; !s.seen.contains("[action bar] Équipe « Hurleurs » créée — invitez vos amis !")
                    && System.currentTimeMillis() < end; Thread.sleep(20)) s.input("tick");
            s.input("/equipe inviter Louve");
            assertTrue(s.input("as Louve /equipe accepter").contains("[Louve] [action bar] Vous avez rejoint l'équipe !"));
            s.input("as Louve /equipe quitter");
            // The join was retried a second after the accept, when Louve had already left.
            for (long end = System.currentTimeMillis() + 2_500; System.currentTimeMillis() < end; Thread.sleep(20)) s.input("tick");
            assertNull(voice.getConnectionOf(louve.getUUID()).getGroup());
        } finally {
            // Louve leaves whatever happened, so she stands in no later test's aim.
            s.input("/equipe quitter");
            s.server.getPlayerList().remove(louve);
        }
    }
}

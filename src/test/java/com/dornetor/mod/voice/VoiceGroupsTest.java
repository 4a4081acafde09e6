package com.dornetor.mod.voice;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.plugins.VoicechatStandIn;

import host.Booted;
import host.Start;

import java.util.ArrayList;
import java.util.List;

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
}

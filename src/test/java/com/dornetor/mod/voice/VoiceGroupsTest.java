package com.dornetor.mod.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.plugins.VoicechatStandIn;

import host.Booted;
import host.Start;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

/** The voice chat plugin is hosted: a team made by command gets its own voice group, with its leader in it. */
class VoiceGroupsTest {
    private final Start s = Booted.get();

    /** Ticks until the web API has answered (what is wanted holds) or 10 s have passed. */
    private <T> T until(Supplier<T> wanted) throws InterruptedException {
        T got = null;
        for (long end = System.currentTimeMillis() + 10_000; got == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            s.input("tick");
            got = wanted.get();
        }
        return got;
    }

    @Test
    void aNewTeamMakesAVoiceGroupHoldingItsLeader() throws InterruptedException {
        VoicechatStandIn.Server voice = VoicechatStandIn.hosted().server();
        s.input("/equipe quitter");
        until(() -> voice.getConnectionOf(s.player.getUUID()).getGroup() == null ? true : null);
        List<Group> before = new ArrayList<>(voice.getGroups());
        s.input("/equipe creer Renards");
        Group group = until(() -> {
            Group g = voice.getConnectionOf(s.player.getUUID()).getGroup();
            return g != null && !before.contains(g) ? g : null;
        });
        assertEquals("Renards", group == null ? null : group.getName());
        s.input("/equipe quitter");
    }
}

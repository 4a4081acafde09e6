/*
 * Exercises Cubee ownership through chat commands and client payloads: giving instances, equipping
 * them in slots, listing them, and refusing bad requests. await is the shared engine. It notes the
 * seen index, runs a step, then ticks until a chat or action-bar line matches, because answers
 * arrive asynchronously. command and send wrap it for a typed line and a client payload. give
 * pulls the new instance id out of the chat answer. SurvieCubeesWorldTest reuses these helpers.
 */
package com.dornetor.mod.server.survie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.network.CubeeEquipPacket;
import com.dornetor.mod.network.CubeeGivePacket;

import host.Booted;
import host.Start;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class SurvieCubeesTest {
    /** Runs the step, then ticks until the player is told something matching (the API answers asynchronously). */
    static List<String> await(Start s, Runnable step, Predicate<String> until) throws InterruptedException {
        // Lines logged before the step are ignored, so an earlier answer cannot satisfy the
        // predicate.
        int from = s.seen.size();
        step.run();
        List<String> told = new ArrayList<>();
        // Up to 200 rounds of one tick and 10 ms. If nothing matches, what was collected is
        // returned for the assertion to show.
        for (int i = 0; i < 200 && told.stream().noneMatch(until); i++) {
            s.tick(1);
            Thread.sleep(10);
            synchronized (s.seen) {
                told = s.seen.subList(from, s.seen.size()).stream()
                        .filter(l -> l.startsWith("[chat] ") || l.startsWith("[action bar] ")).toList();
            }
        }
        return told;
    }

    static List<String> command(Start s, String line, Predicate<String> until) throws InterruptedException {
        return await(s, () -> s.input(line), until);
    }

    /** The client sends the payload, as the give screen's and inventory tab's buttons do. */
    static List<String> send(Start s, CustomPacketPayload payload, Predicate<String> until) throws InterruptedException {
        return await(s, () -> PacketDistributor.sendToServer(payload), until);
    }

    /** /cubees give, answered with the new instance's id. */
    static int give(Start s, String cubee) throws InterruptedException {
        List<String> told = command(s, "/cubees give " + cubee, l -> l.contains(" donné à Dev"));
        String line = told.stream().filter(l -> l.contains(" donné à Dev")).findFirst().orElseThrow();
        // The confirmation starts with the id, e.g. "[chat] #12 … donné à Dev" gives 12. A line of
        // another shape is left as it is, and parseInt throws.
        return Integer.parseInt(line.replaceAll("\\[chat\\] #(\\d+) .*", "$1"));
    }

    @Test
    void cubeeGivenThenEquippedIsListedInItsSlot() throws InterruptedException {
        Start s = Booted.get();
        int id = give(s, "cubee_unicorn");
        String equipped = "[chat] Exemplaire #" + id + " équipé (emplacement 1)";
        assertTrue(command(s, "/cubees equip 1 " + id, equipped::equals).contains(equipped));
        List<String> list = s.input("/cubees list");
        // The list shows the slot line and the instance line separately, so both are checked.
        assertTrue(list.contains("[chat] Emplacement 1 : #" + id + " Licorne [Commun · T1]"), list.toString());
        assertTrue(list.contains("[chat] #" + id + "  Licorne [Commun · T1]"), list.toString());
        String freed = "[chat] Emplacement 1 libéré";
        assertTrue(command(s, "/cubees unequip 1", freed::equals).contains(freed));
        assertTrue(s.input("/cubees list").contains("[chat] Emplacement 1 : (vide)"));
    }

    @Test
    void giveScreenButtonGivesTheCubee() throws InterruptedException {
        Start s = Booted.get();
        // /cubees gui only opens the give screen. The give itself is then sent as the screen's
        // packet.
        assertTrue(s.input("/cubees gui").contains("[payload] foxdeathmod:open_cubee_give_screen"));
        String got = "[action bar] Yeti [Commun · T1] reçu";
        assertTrue(send(s, new CubeeGivePacket("cubee_yeti"), got::equals).contains(got));
        List<String> list = s.input("/cubees list");
        assertTrue(list.stream().anyMatch(l -> l.matches("\\[chat\\] #\\d+  Yeti \\[Commun · T1\\]")), list.toString());
    }

    @Test
    void equipButtonsEquipAndFreeASlot() throws InterruptedException {
        Start s = Booted.get();
        int id = give(s, "cubee_unicorn");
        String on = "[action bar] Cubee équipé";
        assertTrue(send(s, new CubeeEquipPacket(1, id), on::equals).contains(on));
        assertTrue(s.input("/cubees list").contains("[chat] Emplacement 1 : #" + id + " Licorne [Commun · T1]"));
        String off = "[action bar] Emplacement 1 libéré";
        // An instance id of -1 in the equip packet frees the slot.
        assertTrue(send(s, new CubeeEquipPacket(1, -1), off::equals).contains(off));
        assertTrue(s.input("/cubees list").contains("[chat] Emplacement 1 : (vide)"));
    }

    @Test
    void badCubeeRequestsAreRefused() throws InterruptedException {
        Start s = Booted.get();
        // With l -> true each wait ends at the first line, so each list holds exactly one refusal.
        assertEquals(List.of("[chat] Cubee inconnu : nope"), command(s, "/cubees give nope", l -> true));
        assertEquals(List.of("[chat] Rareté invalide : common, rare, epic, legendary, mythic"),
                command(s, "/cubees give cubee_unicorn bogus", l -> true));
        assertEquals(List.of("[chat] Échec : exemplaire inconnu, ou pas à toi (voir /cubees list)"),
                command(s, "/cubees equip 1 99999", l -> true));
        int id = give(s, "cubee_unicorn");
        // A second slot needs tier 3. The chat failure comes first, and the wait goes on to the
        // action-bar line that explains the tier.
        assertEquals(List.of("[chat] Échec : exemplaire inconnu, ou pas à toi (voir /cubees list)",
                        "[action bar] 2e Cubee à partir du tier 3 (tu es tier 1)"),
                command(s, "/cubees equip 2 " + id, l -> l.startsWith("[action bar]")));
        // Unequipping the empty slot 2 fails with the bare message.
        assertEquals(List.of("[chat] Échec"), command(s, "/cubees unequip 2", l -> true));
    }
}

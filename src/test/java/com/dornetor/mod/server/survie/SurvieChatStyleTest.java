package com.dornetor.mod.server.survie;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The styled chat: a message is sent again as a system line with the author's name. */
class SurvieChatStyleTest {
    @Test
    void aReplyToAnIdPastTheIntegerRangeIsStillSent() {
        Start s = Booted.get();
        List<String> shown = s.input("↩99999999999 bonjour le quartier");
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[chat] ") && l.endsWith("Dev » bonjour le quartier")), shown.toString());
    }
}

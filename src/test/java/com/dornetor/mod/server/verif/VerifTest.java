package com.dornetor.mod.server.verif;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import java.util.List;

import org.junit.jupiter.api.Test;

/** /verif: the client's report after login is checked; with no ticket key the mode stays "journal". */
class VerifTest {
    @Test
    void theJoinedClientsReportIsCheckedWithoutAKey() {
        Start s = Booted.get();
        s.input("tick 5");
        List<String> told = s.input("/verif");
        assertTrue(told.contains("[chat] §6Vérification des clients §7: mode §fjournal§7, clé §cabsente§7, manifeste §f0 mods §c(pas lu)"), told.toString());
        assertTrue(told.contains("[chat]  §fDev §7: §aOK"), told.toString());
    }
}

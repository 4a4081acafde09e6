/*
 * Checks, on the shared booted game, that a /pay over the pocket moves nothing and that /eco take
 * stops a balance at zero. A second player is placed on the server so the commands have someone to
 * name, and is removed at the end.
 */
package com.dornetor.mod.server.survie;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;

import host.Booted;
import host.Start;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** /pay to another player beyond the pocket, and /eco take beyond the balance. */
class PocketTransferTest {
    @Test
    void payBeyondThePocketMovesNothingAndEcoTakeEmptiesItAtMost() {
        Start s = Booted.get();
        // The UUID is built from the name in the offline-profile form, so the same name gives the
        // same id on every run.
        ServerPlayer other = new ServerPlayer(s.server, s.server.overworld(), new GameProfile(
                UUID.nameUUIDFromBytes("OfflinePlayer:Marchand".getBytes(StandardCharsets.UTF_8)), "Marchand"));
        s.server.getPlayerList().placeNewPlayer(other);
        long mine = SurviePocketTest.pocket(s);
        // One more than the pocket is the smallest amount that must be refused.
        assertEquals(List.of("[action bar] Vous n'avez pas assez en poche."),
                SurviePocketTest.told(s, "/pay Marchand " + (mine + 1)));
        assertEquals(mine, SurviePocketTest.pocket(s));
        assertEquals(List.of("[chat] Marchand : 6 pièces"), SurviePocketTest.told(s, "/eco give Marchand 6"));
        // Taking 50 from a balance of 6 answers 0, not -44.
        assertEquals(List.of("[chat] Marchand : 0 pièces"), SurviePocketTest.told(s, "/eco take Marchand 50"));
        assertEquals(List.of("[chat] No player was found"), SurviePocketTest.told(s, "/eco give Personne 5"));
        s.server.getPlayerList().remove(other);
    }
}

/*
 * Covers entering rifts. Placing a ruins rift with the command and stepping into its veil must
 * build the instance, print its opening line and move the player into the rift dimension, and
 * /faille sortir must bring them back to the overworld. A second test joins three extra players
 * and sends all four through FailleManager.enter at one portal while the instance builds,
 * expecting only MAX_PLAYERS inside after 40 ticks. It then takes everyone out, removes the extra
 * players and deletes their saved data files.
 */
package com.dornetor.mod.faille;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

class FailleEntryTest {
    @Test
    void walkingIntoAPlacedRiftBuildsItsInstanceAndTakesThePlayerInThenOut() {
        Start s = Booted.get();
        var back = s.player.position();
        // The position is remembered so the player can be put back out of the veil at the end.
        s.player.moveTo(-1000.5, 64, -1000.5, 0, 0);   // face au sud
        // Facing south from z -1000.5, the rift lands two blocks ahead at z -998.
        assertTrue(FailleCommandsTest.chat(s, "/faille poser ruines").startsWith("[chat] Faille « ruines » posée en -1001, 64, -998"));
        // z -997.5 lies in the block at z -998, the rift's own block.
        s.player.moveTo(-1000.5, 64, -997.5, 0, 0);    // dans le voile
        String in = String.join("\n", s.input("tick 40"));
        assertTrue(in.contains("[chat] La faille s'ouvre sur les Ruines engouffrées — "), in);
        assertEquals(FailleManager.DIM, s.player.level().dimension());
        s.input("/faille sortir");
        assertEquals(Level.OVERWORLD, s.player.level().dimension());
        s.player.moveTo(back.x, back.y, back.z, 0, 0);   // hors du voile, sinon il y rentre
    }

    @Test
    void playersSteppingInWhileTheRiftBuildsAreTakenInThreeAtMost() throws IOException {
        Start s = Booted.get();
        // A mutable list with the main player first, so subList(1, ...) later picks out only the
        // joined players.
        List<ServerPlayer> ps = new ArrayList<>(List.of(s.player));
        for (String n : List.of("Rift1", "Rift2", "Rift3")) {
            s.input("join " + n);
            ps.add(s.server.getPlayerList().getPlayerByName(n));
        }
        try {
            BlockPos portal = new BlockPos(-1300, 64, -1300);
            // All four ask before any tick, so they all arrive while the instance is still
            // building.
            for (ServerPlayer p : ps) FailleManager.enter(p, "ruines", portal);
            s.input("tick 40");
            // Only MAX_PLAYERS of the four may be in the rift dimension.
            assertEquals(FailleManager.MAX_PLAYERS, ps.stream().filter(p -> p.level().dimension().equals(FailleManager.DIM)).count());
        } finally {
            // Only those inside are taken out, since leave is meant for players in the rift.
            for (ServerPlayer p : ps) if (p.level().dimension().equals(FailleManager.DIM)) FailleManager.leave(p);
            for (ServerPlayer p : ps.subList(1, ps.size())) {
                s.server.getPlayerList().remove(p);
                // Deletes each extra player's <uuid>.dat so their data does not stay in the world
                // folder.
                Files.deleteIfExists(s.server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(p.getStringUUID() + ".dat"));
            }
            // Main player back at 0.5, 64, 0.5.
            s.player.moveTo(0.5, 64, 0.5, 0, 0);
        }
    }
}

package com.dornetor.mod.faille;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class FailleEntryTest {
    @Test
    void walkingIntoAPlacedRiftBuildsItsInstanceAndTakesThePlayerInThenOut() {
        Start s = Booted.get();
        var back = s.player.position();
        s.player.moveTo(-1000.5, 64, -1000.5, 0, 0);   // face au sud
        assertTrue(FailleCommandsTest.chat(s, "/faille poser ruines").startsWith("[chat] Faille « ruines » posée en -1001, 64, -998"));
        s.player.moveTo(-1000.5, 64, -997.5, 0, 0);    // dans le voile
        String in = String.join("\n", s.input("tick 40"));
        assertTrue(in.contains("[chat] La faille s'ouvre sur les Ruines engouffrées — "), in);
        assertEquals(FailleManager.DIM, s.player.level().dimension());
        s.input("/faille sortir");
        assertEquals(Level.OVERWORLD, s.player.level().dimension());
        s.player.moveTo(back.x, back.y, back.z, 0, 0);   // hors du voile, sinon il y rentre
    }
}

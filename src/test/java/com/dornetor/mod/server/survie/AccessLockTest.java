/*
 * Closes access with /acces fermer and checks that a player who is not an admin is disconnected
 * and left out of the player list. Setting an opening hour must be confirmed in the chat. After
 * /acces ouvrir, the same player joins without being refused.
 */
package com.dornetor.mod.server.survie;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import host.Booted;
import host.Start;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** /acces: while closed, a player who is no admin is refused at the door. */
class AccessLockTest {
    /**
     * Builds a player from the name "Passant" and a UUID taken from its name bytes, then places it
     * through the player list, which is where the access check runs.
     */
    private static ServerPlayer join(Start s) {
        GameProfile who = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Passant".getBytes(StandardCharsets.UTF_8)), "Passant");
        ServerPlayer p = new ServerPlayer(s.server, s.server.overworld(), who);
        s.server.getPlayerList().placeNewPlayer(p);
        return p;
    }

    @Test
    void aClosedServerTurnsAwayAPlayerWhoIsNoAdmin() {
        Start s = Booted.get();
        assertTrue(s.input("/acces fermer").contains("[chat] Accès : FERMÉ (admins seulement)"));
        ServerPlayer p = join(s);
        // A refused player has a disconnect reason on its connection and no entry in the player
        // list.
        assertTrue(p.connection.getDisconnectReason().getString().contains("Le serveur est fermé pour le moment."));
        assertNull(s.server.getPlayerList().getPlayer(p.getUUID()));
        // Une heure d'ouverture s'écrit HH:mm.
        List<String> told = s.input("/acces horaire 8:30");
        assertTrue(told.stream().anyMatch(l -> l.startsWith("[chat] Accès : fermé jusqu'à ") && l.contains(" à 8 h 30 ")), told.toString());
        assertTrue(s.input("/acces ouvrir").contains("[chat] Accès : OUVERT à tous (liste blanche)"));
        // A new player object is used, because the first one was turned away.
        p = join(s);
        assertNull(p.connection.getDisconnectReason());
        // Removes the player so that later tests do not find it online.
        s.server.getPlayerList().remove(p);
    }
}

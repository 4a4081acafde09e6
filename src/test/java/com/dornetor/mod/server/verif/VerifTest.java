/*
 * Tests /verif, the server's check of the report each client sends after login. The first test
 * reads the status with no ticket key: mode journal, key absent, an unread manifest of 0 mods, and
 * Dev marked OK. The second switches to expulsion and selects an x-ray pack. It then makes the
 * local client log in as a new server player, Intrus, by pointing NetworkRegistry.localPlayer at
 * him and posting LoggingIn. The server drops Intrus, and the client shows FoxDisconnectedScreen,
 * whose button leads to MainMenuScreen. Its finally block puts back the mode, the packs, the local
 * player, the level, the game mode and the screen it had before.
 */
package com.dornetor.mod.server.verif;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.client.screen.FoxDisconnectedScreen;
import com.dornetor.mod.client.screen.MainMenuScreen;
import com.mojang.authlib.GameProfile;

import host.Booted;
import host.Start;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** /verif: the client's report after login is checked; with no ticket key the mode stays "journal". */
class VerifTest {
    @Test
    void theJoinedClientsReportIsCheckedWithoutAKey() {
        Start s = Booted.get();
        // Five ticks give the client's report time to reach the server before /verif reads it.
        s.input("tick 5");
        List<String> told = s.input("/verif");
        // The § codes are Minecraft's formatting codes, and they stay in the chat text being
        // compared.
        assertTrue(told.contains("[chat] §6Vérification des clients §7: mode §fjournal§7, clé §cabsente§7, manifeste §f0 mods §c(pas lu)"), told.toString());
        assertTrue(told.contains("[chat]  §fDev §7: §aOK"), told.toString());
    }

    /** In "expulsion" mode a client with an x-ray pack is put out: it shows the mod's disconnect screen, whose way back is the main menu. */
    @Test
    void anExpelledClientShowsTheDisconnectScreen() {
        Start s = Booted.get();
        ClientLevel level = s.client.level;
        LocalPlayer local = s.client.player;
        MultiPlayerGameMode gameMode = s.client.gameMode;
        ServerPlayer intrus = new ServerPlayer(s.server, s.server.overworld(), new GameProfile(
                UUID.nameUUIDFromBytes("OfflinePlayer:Intrus".getBytes(StandardCharsets.UTF_8)), "Intrus"));
        try {
            s.input("/verif mode expulsion");
            // In expulsion mode, this selected x-ray pack is what gets Intrus put out.
            s.client.getResourcePackRepository().setSelected(List.of("file/xray_ultimate.zip"));
            // Intrus logs in; this client plays him once it reads the login (its report goes then).
            s.server.getPlayerList().placeNewPlayer(intrus);
            // From here on the client's report goes out in Intrus's name rather than Dev's.
            NetworkRegistry.localPlayer = intrus;
            // Posting LoggingIn makes the client send its report, as a real login would.
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(local));
            s.input("tick 2");
            // Once expelled, Intrus is no longer in the server's player list.
            assertEquals(null, s.server.getPlayerList().getPlayer(intrus.getUUID()));
            List<String> shown = s.screen();
            assertInstanceOf(FoxDisconnectedScreen.class, s.client.screen, shown.toString());
            assertTrue(shown.contains("  §6Client non reconnu."), shown.toString());
            AbstractWidget back = s.client.screen.children().stream().map(AbstractWidget.class::cast)
                    .filter(w -> w.getMessage().getString().equals("Retour au menu")).findFirst().orElseThrow();
            back.mouseClicked(back.getX() + 1, back.getY() + 1, 0);
            assertInstanceOf(MainMenuScreen.class, s.client.screen);
        } finally {
            // These resets run even when an assertion above fails.
            s.input("/verif mode journal");
            s.client.getResourcePackRepository().setSelected(List.of());
            NetworkRegistry.localPlayer = s.player;
            s.client.level = level;
            s.client.player = local;
            s.client.gameMode = gameMode;
            s.client.setScreen(null);
        }
    }
}

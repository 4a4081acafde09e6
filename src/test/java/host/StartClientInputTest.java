/*
 * Drives the game through the client as a player would. The start's text lines (look, use, press
 * and release, key, type, mouse, speak, as) act on the game, and the returned screen, look, chat,
 * packet, payload and voice lines are checked. at turns a drawn label into a mouse point, and
 * until repeats lines with real pauses until an expected line shows. team and noTeam build and
 * undo a two-player team, and panelPoint finds a dock button in the world. Since the started game
 * is shared, each test undoes its blocks, items, listings, teams and held keys in finally or
 * AfterEach.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.dornetor.mod.client.party.PartyState;
import com.dornetor.mod.voice.ModVoiceGroupManager;

import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The start's lines that go through the client: the drawn world, look and use, held keys, plain keys, a player speaking. */
class StartClientInputTest {
    private final Start s = Booted.get();

    @AfterEach
    void clean() {
        s.client.setScreen(null);
        // The sneak key is released after every test, so a failed test does not leave it held.
        s.input("release key.sneak");
    }

    /** The gui position where `screen` shows that text, or a failure. */
    private String at(String text) {
        for (String line : s.input("screen")) {
            // Drawn labels come as two spaces, the text, two spaces, then an @ before the
            // position.
            if (line.startsWith("  " + text + "  @")) {
                String[] p = line.substring(line.lastIndexOf('@') + 1).split("[, ]");
                // Each of the two numbers after the last @ moves 3 pixels in; for example, 40 and
                // 100 give "43 103".
                return (Integer.parseInt(p[0]) + 3) + " " + (Integer.parseInt(p[1]) + 3);
            }
        }
        // fail throws, so nothing is returned when the label is missing; the message names the
        // current screen.
        return fail("'" + text + "' not drawn on " + s.screen());
    }

    @Test
    void lookAndUseOpenTheAltarWhosePanelsAreDrawnInTheWorldAndClicked() throws InterruptedException {
        s.input("/setblock 3 64 0 foxdeathmod:cubee_altar");
        assertTrue(s.input("look 3.5 64.5 0.5").contains("[look] foxdeathmod:cubee_altar at 3, 64, 0 west"));
        assertTrue(s.input("use").contains("[screen] AltarScreen Autel des Cubees"));
        Thread.sleep(400); // the panels unfold for 300 ms before they can be clicked
        s.input("screen");
        // Clicking the drawn Quitter label closes the altar screen.
        assertTrue(s.input("mouse " + at("Quitter")).contains("[screen] closed"));
        s.input("/setblock 3 64 0 minecraft:air");
    }

    @Test
    void aHeldSneakKeyReachesTheServerUntilReleased() {
        s.input("press key.sneak");
        // A tick after each key change lets the server see it.
        s.input("tick 1");
        assertTrue(s.player.isShiftKeyDown());
        s.input("release key.sneak");
        s.input("tick 1");
        assertFalse(s.player.isShiftKeyDown());
    }

    @Test
    void plainKeysClearAndSendTheChatLine() {
        s.input("tick 40"); // what the story opens after a login comes first
        s.client.setScreen(null);
        s.input("key key.chat");
        s.input("type hello!");
        // Backspace removes the "!", so the sent line ends in "hello".
        s.input("key key.keyboard.backspace");
        List<String> sent = s.input("key key.keyboard.enter");
        assertTrue(sent.stream().anyMatch(l -> l.startsWith("[chat]") && l.endsWith("Dev » hello")), sent.toString());
    }

    @Test
    void aPlayerSpeakingNearDevIsHeardAndTalking() {
        s.input("join Voix");
        try {
            assertTrue(s.input("speak Voix").contains("[voice] Voix (near)"));
            // Talking lasts 400 ms of the clock after the last packet: Voix speaks again if the machine was slow.
            java.util.UUID voix = s.server.getPlayerList().getPlayerByName("Voix").getUUID();
            // Sends up to five more speak lines, stopping as soon as Voix counts as talking.
            for (int i = 0; i < 5 && !ModVoiceGroupManager.isTalking(voix); i++) s.input("speak Voix");
            assertTrue(ModVoiceGroupManager.isTalking(voix));
        } finally {
            s.input("as Voix walk 0 0 150"); // out of Dev's way
        }
    }

    /** Lines again and again (with real pauses: the web API and the voice answer by the clock) until one comes back as asked. */
    private List<String> until(Predicate<String> wanted, String... lines) throws InterruptedException {
        List<String> seen = new java.util.ArrayList<>();
        // Runs at most 40 rounds with a 100 ms pause each, about 4 s plus the lines' own time.
        // Each round sends every line, and the wait ends once any collected line matches.
        for (int i = 0; i < 40 && seen.stream().noneMatch(wanted); i++) {
            for (String l : lines) seen.addAll(s.input(l));
            Thread.sleep(100);
        }
        // Fails with every collected line in the message, so the log shows what came back instead.
        assertTrue(seen.stream().anyMatch(wanted), seen.toString());
        return seen;
    }

    @Test
    void partOfAStackIsSoldAtTheAuctionAfterTheQuantityIsClearedWithBackspace() throws InterruptedException {
        s.input("tick 40");
        s.client.setScreen(null);
        s.player.getInventory().clearContent();
        s.input("/give Dev minecraft:diamond 64");
        s.input("/hdv");
        s.input("mouse " + at("Vendre un objet"));
        // The item is clicked by its label as drawn, cut short with an ellipsis.
        s.input("mouse " + at("item.minecraft.diam…"));
        s.input("mouse " + at("64"));
        // Two backspaces clear the 64, then 10 is typed as the quantity; tab moves to the price,
        // 250.
        s.input("key key.keyboard.backspace");
        s.input("key key.keyboard.backspace");
        s.input("type 10");
        s.input("key key.keyboard.tab");
        s.input("type 250");
        s.input("key key.keyboard.enter");
        until(l -> l.equals("[action bar] Mis en vente : 10 × item.minecraft.diamond pour 250 pièces."), "tick 1");
        // 64 minus the 10 put on sale leaves 54 in the first slot.
        assertTrue(s.player.getInventory().items.get(0).getCount() == 54);
        s.player.getInventory().clearContent();
        s.client.setScreen(null);
        // Withdrawn again, so the other tests find the player's listings as they were.
        com.dornetor.mod.client.auction.AuctionListingCache.getAll().stream().filter(e -> e.price() == 250).forEach(e ->
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(new com.dornetor.mod.network.AuctionCancelPacket(e.id())));
        // Waits until the client's cached listings show none at 250, after one cancel packet per
        // matching id.
        until(l -> com.dornetor.mod.client.auction.AuctionListingCache.getAll().stream().noneMatch(e -> e.price() == 250), "tick 1");
        s.player.getInventory().clearContent(); // the withdrawn diamonds came back
    }

    /** Dev's team "Renards" with Alex in it, as players build it. */
    private void team() throws InterruptedException {
        s.input("tick 40");
        s.client.setScreen(null);
        // Creation is repeated until a line names the team.
        until(l -> l.contains("Renards"), "/equipe creer Renards", "tick 1");
        s.input("join Alex");
        s.input("as Alex walk 150 0 0"); // out of Dev's way
        s.input("/equipe inviter Alex");
        // The accept is repeated until Dev's action bar reports that Alex joined.
        until(l -> l.equals("[action bar] Alex a rejoint l'équipe."), "as Alex /equipe accepter", "tick 1");
        // The client's party state must list Alex before the tests go on.
        until(l -> PartyState.get().stream().anyMatch(m -> m.username().equals("Alex")), "tick 5");
    }

    private void noTeam() {
        s.input("key key.chat");
        // Puts the chat back on its GÉNÉRAL tab, since the team chat test switches it to TEAM.
        s.input("mouse " + at("GÉNÉRAL"));
        s.input("esc");
        s.input("as Alex /equipe quitter");
        s.input("/equipe quitter");
        s.input("tick 2");
    }

    @Test
    void aLineTypedOnTheChatsTeamTabReachesTheTeammate() throws InterruptedException {
        team();
        try {
            s.input("key key.chat");
            s.input("mouse " + at("TEAM"));
            s.input("type à l'abordage");
            List<String> sent = s.input("key key.keyboard.enter");
            // The typed line goes to Alex as a team_chat_sync payload.
            assertTrue(sent.contains("[Alex] [payload] foxdeathmod:team_chat_sync"), sent.toString());
            // Dev's own chat shows the line with its colour codes.
            assertTrue(s.input("screen").stream().anyMatch(l -> l.contains("Dev§7: §fà l'abordage")));
        } finally {
            noTeam();
        }
    }

    @Test
    void aTeammateSpeakingFarAwayLightsHisRingOnDevsPartyHud() throws InterruptedException {
        team();
        try {
            until(l -> l.equals("[voice] Alex (static)"), "speak Alex", "tick 1"); // once Alex's voice group is set
            assertTrue(ModVoiceGroupManager.isTalking(s.server.getPlayerList().getPlayerByName("Alex").getUUID()));
        } finally {
            noTeam();
        }
    }

    @Test
    void ctrlHeldOnACableProbesTheNetworkOfASolarPanel() {
        s.input("/time set noon"); // the panel makes power by day, and the earlier tests' ticks may have brought the night
        // Places the panel, two cables and the electrolyzer in one row along x, at y 64 and z -2.
        s.input("/setblock 2 64 -2 foxdeathmod:solar_panel");
        s.input("/setblock 3 64 -2 foxdeathmod:cable");
        s.input("/setblock 4 64 -2 foxdeathmod:cable");
        s.input("/setblock 5 64 -2 foxdeathmod:electrolyzer");
        s.input("tick 40");
        s.client.setScreen(null);
        s.input("press key.keyboard.left.control");
        try {
            // Looks at the cable at 3, 64, -2 while ctrl is held.
            assertTrue(s.input("look 3.5 64.5 -1.5").stream().anyMatch(l -> l.startsWith("[look] foxdeathmod:cable at 3, 64, -2")));
            // Within 10 ticks the probe must report 10 produced and 0 FE/t used.
            assertTrue(s.input("tick 10").stream().anyMatch(l -> l.startsWith("[action bar] Produit 10 · Utilise 0 FE/t")));
        } finally {
            s.input("release key.keyboard.left.control");
            for (int x = 2; x <= 5; x++) s.input("/setblock " + x + " 64 -2 minecraft:air");
        }
    }

    @Test
    void coalGoesIntoTheGeneratorsFuelZone() {
        s.input("tick 40");
        s.client.setScreen(null);
        s.player.getInventory().clearContent();
        // With slot 0 selected and the inventory empty, the generator lands in slot 0 and the coal
        // in slot 1, which key.hotbar.2 later selects.
        s.input("key key.hotbar.1");
        s.input("/give Dev foxdeathmod:coal_generator 1");
        s.input("/give Dev minecraft:coal 8");
        // Looking at the top of the ground at 0, 63, 3 places the generator at 0, 64, 3.
        s.input("look 0.5 63.9 3.5");
        s.input("use");
        try {
            s.input("key key.hotbar.2");
            // Without the machine's model the generator is a low floor; its fuel zone is reached on top of it.
            assertTrue(s.input("look 0.3 64.125 3.2").contains("[look] foxdeathmod:coal_generator at 0, 64, 3 up"));
            s.input("use");
            assertTrue(s.input("screen").stream().anyMatch(l -> l.startsWith("  » +1 charbon")));
        } finally {
            s.player.getInventory().clearContent();
            // Clears the generator's block and its neighbours at x -1 and z 4.
            for (String c : List.of("0 64 3", "-1 64 3", "0 64 4", "-1 64 4")) s.input("/setblock " + c + " minecraft:air");
        }
    }

    @Test
    void theDocksPanelClickedWithLookAndUseStartsTheBuild() throws InterruptedException {
        s.input("tick 40");
        s.client.setScreen(null);
        s.player.getInventory().clearContent();
        s.input("key key.hotbar.1");
        s.input("/setblock 0 79 0 minecraft:stone");
        s.input("/setblock 0 79 3 minecraft:stone");
        // Dev walks up 16 blocks onto the stone at 0, 79, 0; the dock is then placed on the stone
        // at 0, 79, 3, so it stands at 0, 80, 3.
        s.input("walk 0 16 0");
        s.input("/give Dev foxdeathmod:ship_dock 1");
        s.input("/give Dev foxdeathmod:ship_plan_peche 1");
        s.input("look 0.5 79.9 3.5");
        s.input("use");
        try {
            // Slot 1 holds the fishing plan given second, which is used on the dock to store it.
            s.input("key key.hotbar.2");
            s.input("look 0.5 80.5 3.5");
            assertTrue(s.input("use").stream().anyMatch(l -> l.startsWith("[action bar] §6Plan rangé dans le poste")));
            // Slot 2 is empty, so this use is made with a bare hand.
            s.input("key key.hotbar.3");
            s.input("use");
            s.input("tick 5");
            Thread.sleep(600); // the panel unrolls out of the block by the clock
            assertTrue(s.input("screen").stream().anyMatch(l -> l.startsWith("  CONSTRUIRE  @") && l.endsWith("(in the world)")));
            assertNotNull(panelPoint("build"));
            s.input("look " + panelPoint("build"));
            assertTrue(s.input("use").contains("[action bar] §6Le bateau de pêche se construit…"));
        } finally {
            // Only when the panel still shows takeplan: Dev looks at that button and uses it
            // twice.
            if (panelPoint("takeplan") != null) { // the dock keeps nothing for the next start
                s.input("look " + panelPoint("takeplan"));
                s.input("use");
                s.input("use");
            }
            s.player.getInventory().clearContent();
            for (String c : List.of("0 79 0", "0 79 3", "0 80 3")) s.input("/setblock " + c + " minecraft:air");
            // Walks back down the 16 blocks climbed at the start.
            s.input("walk 0 -16 0");
        }
    }

    /** Where the dock's open panel shows that button, in the world (the middle of it); null if it shows none. */
    private String panelPoint(String id) {
        var dock = (com.dornetor.mod.ship.ShipDockBlockEntity) s.client.level.getBlockEntity(new net.minecraft.core.BlockPos(0, 80, 3));
        // Returns null when the dock's block entity is missing on the client or its panel is not
        // open.
        if (dock == null || dock.panelFrame() == null) return null;
        for (var e : com.dornetor.mod.ship.DockPanel.layout(dock)) {
            if (e.id().equals(id)) {
                // Takes the button's centre in panel coordinates (for example, x 10 and w 20 give
                // 20) and maps it into the world through the panel frame.
                var p = dock.panelFrame().at(e.x() + e.w() / 2.0, e.y() + e.h() / 2.0);
                return p.x + " " + p.y + " " + p.z;
            }
        }
        return null;
    }
}

/*
 * Drives the booted game through lines of text input and checks the lines it answers and the state
 * it leaves. The inputs covered are op commands, breaking and attacking, mouse clicks on drawn
 * text, the escape key, typing, a second player and team chat. The click helper links the printed
 * screen to the mouse: it reads the position given after '@' for a piece of text and clicks just
 * inside it. Shared state such as the open screen, a test inventory slot, a price-47 auction
 * listing, the joined player and the chat tab is put back after each test that changes it.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.dornetor.mod.client.auction.AuctionListingCache;
import com.dornetor.mod.client.chat.ChatTabsState;
import com.dornetor.mod.client.classe.ClassChoiceScreen;
import com.dornetor.mod.client.screen.FoxPauseScreen;
import com.dornetor.mod.network.AuctionCancelPacket;
import com.dornetor.mod.server.survie.SurvieJobs;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The start's lines for what the game gives every player: op commands, left-clicks, the mouse and keys, a second player, chat. */
class StartInputTest {
    /**
     * JUnit builds a new test instance for each test method by default, so this field is read from
     * Booted.get() once per test.
     */
    private final Start s = Booted.get();

    /**
     * Runs after every test, so each test starts with no screen open whatever the previous one
     * left.
     */
    @AfterEach
    void clean() {
        s.client.setScreen(null);
    }

    private int shards() {
        // Sums all amethyst-shard stacks in the main inventory list, so a give of 2 shows as
        // exactly +2 however the shards are split across stacks.
        return s.player.getInventory().items.stream().filter(i -> i.is(Items.AMETHYST_SHARD)).mapToInt(ItemStack::getCount).sum();
    }

    @Test
    void theGamesOpCommandsGiveSetSummonAndApply() {
        // Counted first, because the player may already carry shards from earlier tests.
        int held = shards();
        assertTrue(s.input("/give Dev minecraft:amethyst_shard 2").contains("[chat] Gave 2 [item.minecraft.amethyst_shard] to Dev"));
        assertEquals(held + 2, shards());
        s.input("/setblock 40 64 40 minecraft:oak_log[axis=x]");
        assertTrue(s.server.overworld().getBlockState(new BlockPos(40, 64, 40)).is(Blocks.OAK_LOG));
        // The block's NBT sets the loot table, and the cast reads it back from the barrel's block
        // entity to prove the tag was applied.
        s.input("/setblock 41 64 40 minecraft:barrel{LootTable:\"foxdeathmod:chests/dungeon_barrel\"}");
        assertEquals("foxdeathmod:chests/dungeon_barrel", ((net.minecraft.world.level.block.entity.BarrelBlockEntity)
                s.server.overworld().getBlockEntity(new BlockPos(41, 64, 40))).getLootTable().location().toString());
        assertTrue(s.input("/summon foxdeathmod:peacock 40 65 40").contains("[chat] Summoned new entity.foxdeathmod.peacock"));
        s.input("/effect give Dev minecraft:speed 10 1");
        // The last number of the command is the amplifier itself, so the 1 given reads back as 1.
        assertEquals(1, s.player.getEffect(MobEffects.MOVEMENT_SPEED).getAmplifier());
    }

    @Test
    void breakGivesWoodcuttingXpAndAttackHurtsTheMob() {
        // Read before breaking, since XP may already have been earned earlier; the test only
        // checks that it grew.
        long before = SurvieJobs.xp(s.player.getUUID(), SurvieJobs.Job.WOODCUTTING);
        s.input("/setblock 2 64 -3 minecraft:oak_log");
        s.input("/setblock 2 65 -3 minecraft:oak_log");
        assertTrue(s.input("break 2 65 -3").contains("[block] 2, 65, -3 minecraft:air"));
        s.input("break 2 64 -3");
        assertTrue(SurvieJobs.xp(s.player.getUUID(), SurvieJobs.Job.WOODCUTTING) > before);
        s.input("/summon foxdeathmod:peacock 2 64 2");
        List<String> hit = s.input("attack 2 64 2");
        // Passes when a hit line names the peacock and does not end with " 10.0/10.0"; the whole
        // output is the failure message.
        assertTrue(hit.stream().anyMatch(l -> l.startsWith("[hit] entity.foxdeathmod.peacock ") && !l.endsWith(" 10.0/10.0")), hit.toString());
    }

    /** Clicks the drawn text, as the mouse does at the position that `screen` gives for it. */
    private List<String> click(String text) {
        // Looks for a line holding the text between two-space margins, followed by '@x,y'.
        for (String line : s.input("screen")) {
            if (line.startsWith("  " + text + "  @")) {
                // Takes the numbers after the last '@'; for example, "  Jouer  @100,80" is clicked
                // at mouse 102 82, two pixels inside the text's origin.
                String[] at = line.substring(line.lastIndexOf('@') + 1).split(",");
                return s.input("mouse " + (Integer.parseInt(at[0]) + 2) + " " + (Integer.parseInt(at[1]) + 2));
            }
        }
        // fail always throws; returning its generic result lets the method end without a dummy
        // list.
        return fail("'" + text + "' not drawn on " + s.screen());
    }

    @Test
    void escClosesTheScreenThenOpensThePauseMenu() {
        // Opens the class-choice screen first, so the first esc has a screen to close.
        s.input("/classe choisir");
        assertInstanceOf(ClassChoiceScreen.class, s.client.screen);
        assertTrue(s.input("esc").contains("[screen] closed"));
        assertEquals("[screen] none; the HUD:", s.input("screen").get(0));
        // With no screen open, the second esc opens the pause menu instead.
        assertTrue(s.input("esc").contains("[screen] FoxPauseScreen Menu"));
        assertInstanceOf(FoxPauseScreen.class, s.client.screen);
        click("Reprendre");
        assertNull(s.client.screen);
    }

    @Test
    void deconnexionThenJouerBringsDevBackWithWhatHeHeld() {
        // Slot 20 holds 4 emeralds, to check that the inventory comes back after leaving and
        // rejoining; the finally empties the slot even when a check fails.
        s.player.getInventory().setItem(20, new ItemStack(Items.EMERALD, 4));
        try {
            s.input("esc");
            click("Déconnexion");
            // After Déconnexion, the client has no player until Jouer is clicked.
            assertNull(s.client.player);
            click("Jouer");
            assertNull(s.client.screen);
            // A chat answer to /argent shows that commands reach the server again after rejoining.
            assertTrue(s.input("/argent").stream().anyMatch(l -> l.startsWith("[chat] En poche : ")));
            assertEquals(4, s.player.getInventory().getItem(20).getCount());
        } finally {
            s.player.getInventory().setItem(20, ItemStack.EMPTY);
        }
    }

    @Test
    void anItemPutUpForSaleWithTheMouseShowsInTheAuctionList() throws InterruptedException {
        s.input("/give Dev minecraft:diamond 3");
        // The clicks that follow choose selling, pick the diamond under its name as drawn (cut
        // with '…'), type the price and put the item up for sale.
        s.input("/hdv");
        click("Vendre un objet");
        click("item.minecraft.diam…");
        s.input("type 47");
        click("Mettre en vente");
        // Ticks the game and sleeps until the cache holds a price-47 entry, giving up after 200
        // rounds; it never fails by itself, because the screen check below does that.
        for (int i = 0; i < 200 && AuctionListingCache.getAll().stream().noneMatch(e -> e.price() == 47); i++) {
            s.tick(1);
            Thread.sleep(10);
        }
        s.input("/hdv");
        String list = String.join("\n", s.screen());
        // The seller and the price are drawn on consecutive lines.
        assertTrue(list.contains("  par Dev\n  47"), list);
        // Withdrawn again, so the other tests find the player's listings as they were.
        AuctionListingCache.getAll().stream().filter(e -> e.price() == 47)
                .forEach(e -> PacketDistributor.sendToServer(new AuctionCancelPacket(e.id())));
        // Waits the same way for the cancelled listings to leave the cache.
        for (int i = 0; i < 200 && AuctionListingCache.getAll().stream().anyMatch(e -> e.price() == 47); i++) {
            s.tick(1);
            Thread.sleep(10);
        }
    }

    @Test
    void aSecondPlayerJoinsAndActsWithoutReachingDevsClient() {
        // The finally removes Alex from the server's player list even when a check fails.
        s.input("join Alex");
        try {
            // Gives Dev 100, so the 50 paid next is covered.
            s.input("/eco give Dev 100");
            // The size of Dev's chat, compared at the end to show that Alex's answers never reach
            // Dev's client.
            int chat = s.client.gui.getChat().getMessages().size();
            // Output meant for Alex is prefixed with "[Alex]".
            assertTrue(s.input("/pay Alex 50").contains("[Alex] [action bar] Dev vous a donné 50 pièces."));
            List<String> argent = s.input("as Alex /argent");
            assertTrue(argent.stream().anyMatch(l -> l.startsWith("[Alex] [chat] En poche : ")), argent.toString());
            assertEquals(chat, s.client.gui.getChat().getMessages().size());
        } finally {
            s.server.getPlayerList().remove(s.server.getPlayerList().getPlayerByName("Alex"));
        }
    }

    @Test
    void chatGoesThroughTheClientSoTheTeamTabSendsTeamChat() {
        // The active tab is shared state, so the finally puts it back to GENERAL.
        ChatTabsState.setActiveTab(ChatTabsState.Tab.TEAM);
        try {
            // Text without a leading '/' goes out as chat; with the team tab and no team, the
            // message is not shown and the hint line is.
            List<String> shown = s.input("salut l'équipe");
            assertFalse(shown.stream().anyMatch(l -> l.contains("salut l'équipe")), shown.toString());
            assertTrue(shown.stream().anyMatch(l -> l.endsWith("Vous n'avez pas d'équipe — /equipe pour en créer une.")), shown.toString());
        } finally {
            ChatTabsState.setActiveTab(ChatTabsState.Tab.GENERAL);
        }
    }
}

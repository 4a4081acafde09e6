/*
 * Tests the jobs system on the shared booted game: Mining XP from natural and placed stone, the
 * level-10 tool, the iron ore's worth, and the evolutive pickaxe's rank. Each test first runs 35
 * ticks and closes any screen. The block tests work at a fixed spot far from spawn. Levels and
 * achievements are set back in finally blocks, because the same game carries on into later tests.
 * The AfterEach closes the screen and empties the inventory.
 */
package com.dornetor.mod.server.survie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.client.screen.MMOInventoryScreen;

import host.Booted;
import host.Start;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /metiers and the jobs: mining natural stone gives Mining XP, stone the player placed does not. */
class SurvieJobsTest {
    /**
     * One booted game shared by all tests, so whatever a test changes is seen by the next one.
     */
    private final Start s = Booted.get();

    @AfterEach
    void clean() {
        s.client.setScreen(null);
        s.player.getInventory().clearContent();
    }

    /**
     * Measures the Mining XP one broken block gives: XP is read before, the break runs on the
     * server thread for one tick, and XP is read again.
     */
    private long mine(BlockPos pos) {
        long before = SurvieJobs.xp(s.player.getUUID(), SurvieJobs.Job.MINING);
        // The break is queued with server.execute so it runs on the server thread. The following
        // tick lets it happen.
        s.server.execute(() -> s.player.gameMode.destroyBlock(pos));
        s.input("tick 1");
        return SurvieJobs.xp(s.player.getUUID(), SurvieJobs.Job.MINING) - before;
    }

    @Test
    void miningNaturalStoneGivesXpAndPlacedStoneNone() {
        s.input("tick 35");
        s.client.setScreen(null);
        s.player.teleportTo(-1205.5, 64, 5.5);
        BlockPos pos = new BlockPos(-1206, 63, 5);
        // A fifth of the XP is credited: five stones of 1 XP make one.
        long got = 0;
        for (int i = 0; i < 5; i++) {
            // Set from code with flag 3 rather than placed by the player, so the block counts as
            // natural stone.
            s.server.overworld().setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
            got += mine(pos);
        }
        assertEquals(1, got);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DEEPSLATE, 5));
        for (int i = 0; i < 5; i++) {
            // Using deepslate on the block below places it at pos, so this block counts as placed
            // by the player.
            s.input("use -1206 62 5");
            assertTrue(s.server.overworld().getBlockState(pos).is(Blocks.DEEPSLATE));
            got += mine(pos);
        }
        // The total stays at 1: the five placed blocks gave nothing.
        assertEquals(1, got);
        assertTrue(s.input("/metiers").contains("[payload] foxdeathmod:story_s2c"));
        // /metiers sends a story payload, and the client answers it by opening the MMO inventory
        // screen.
        assertTrue(s.client.screen instanceof MMOInventoryScreen, String.valueOf(s.client.screen));
    }

    @Test
    void levelTenInAJobGivesItsToolOnce() {
        s.input("tick 35");
        s.client.setScreen(null);
        s.player.getInventory().clearContent();
        List<String> shown = s.input("/metier niveau Dev digging 10");
        try {
            assertTrue(shown.contains("[action bar] Tu reçois ta pelle évolutive ! Elle évoluera avec ton métier."), shown.toString());
            // While the shovel is still in the inventory /outils refuses. Once the inventory is
            // emptied, it gives the shovel again.
            assertTrue(s.input("/outils").contains("[action bar] Tu as déjà tes outils (ou pas encore le niveau 10 dans le métier)."));
            s.player.getInventory().clearContent();
            assertTrue(s.input("/outils").contains("[action bar] Tu reçois ta pelle évolutive ! Elle évoluera avec ton métier."));
        } finally {
            // Back as the player joined: level 1, without the achievement level 10 gave.
            s.input("/metier niveau Dev digging 1");
            s.input("/succes retirer Dev apprenti");
        }
    }

    @Test
    void anIronOreMinedGivesTheIronOresXp() {
        s.input("tick 35");
        s.client.setScreen(null);
        s.player.teleportTo(-1205.5, 64, 5.5);
        BlockPos pos = new BlockPos(-1206, 63, 5);
        // Iron ore is worth 5 XP, of which a fifth is credited.
        s.input("/setblock -1206 63 5 minecraft:iron_ore");
        // A single ore therefore credits exactly 1.
        assertEquals(1, mine(pos));
    }

    @Test
    void theEvolutivePickaxeFollowsTheMiningLevel() {
        s.input("tick 35");
        s.client.setScreen(null);
        s.player.getInventory().clearContent();
        s.input("/give Dev foxdeathmod:evo_pickaxe");
        try {
            // The held pickaxe's attack speed is the holder's (4 - 2.8); its first inventory ticks mark it rank 1.
            s.input("tick 41");
            assertEquals(1.2, s.player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_SPEED), 1e-6);
            // Level 50 is set, then 41 ticks give the pickaxe's inventory ticks time to notice the
            // level and announce the new rank.
            List<String> shown = new java.util.ArrayList<>(s.input("/metier niveau Dev mining 50"));
            shown.addAll(s.input("tick 41"));
            assertTrue(shown.contains("[action bar] Ta pioche évolutive passe au rang Légendaire !"), shown.toString());
        } finally {
            s.input("/metier niveau Dev mining 1");
            s.input("/succes retirer Dev apprenti");
            // Both achievements the level changes can have given are taken back before the
            // inventory is emptied.
            s.input("/succes retirer Dev maitre_artisan");
            s.player.getInventory().clearContent();
        }
    }
}

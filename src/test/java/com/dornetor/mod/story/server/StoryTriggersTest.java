/*
 * Publishes a two-stage quest whose first objective is breaking a carrot crop and starts it for
 * Dev. It then plants a crop at -14 64 12, posts its place event, ripens it and has the player
 * break it. The quest must have moved to s2. The finally steps reset the quest and empty the hand.
 */
package com.dornetor.mod.story.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.FoxItems;

import host.Booted;
import host.Start;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.junit.jupiter.api.Test;

/** A quest's "break" objective counts a ripe harvest. */
class StoryTriggersTest {
    private final Start s = Booted.get();

    @Test
    void aRipeCropThePlayerPlantedIsCounted() throws Exception {
        s.input("tick 35");
        StoryServer story = StoryServer.get();
        // s2's reach objective at 500 500 is never met here, so after the harvest the quest stays
        // open and its stage can be read as s2.
        assertTrue(StoryApi.putDoc("quests", "q_recolte", "{\"id\":\"q_recolte\",\"name\":\"Récolte\",\"stages\":["
                + "{\"id\":\"s1\",\"next\":\"s2\",\"objectives\":[{\"id\":\"r\",\"type\":\"break\",\"block\":\"foxdeathmod:carrot_crop\"}]},"
                + "{\"id\":\"s2\",\"objectives\":[{\"id\":\"o\",\"type\":\"reach\",\"x\":500,\"z\":500}]}]}"));
        s.input("/pnj recharger");
        StoryServerTest.await(s, () -> story.catalog().quest("q_recolte") != null);
        s.input("/story reset Dev");
        assertTrue(s.input("/story start Dev q_recolte").contains("[chat] Quête lancée"));

        var level = s.server.overworld();
        BlockPos at = new BlockPos(-14, 64, 12);
        // Farmland goes under the target block so the seeds can be planted there.
        level.setBlock(at.below(), Blocks.FARMLAND.defaultBlockState(), 3);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FoxItems.CARROT_SEEDS.get()));
        // Using the seeds on the farmland's top at y 63 plants the crop at y 64.
        s.input("use -14 63 12");
        assertTrue(level.getBlockState(at).is(FoxBlocks.CARROT_CROP.get()));
        // The game posts the place event for the block a seed plants, as for a block item.
        NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, at, level.getBlockState(at), level.getBlockState(at.below()), s.player));
        // Sets the crop to stage 3, the ripe state this test breaks.
        s.input("/culture stade -14 64 12 3");
        // The break runs on the server thread as the player's own block break; the two ticks after
        // it let it run and the objective be counted.
        s.server.execute(() -> s.player.gameMode.destroyBlock(at));
        s.input("tick 2");
        assertEquals("s2", story.player(s.player).quest("q_recolte").stage);
        // Resets the quest and empties the hand, so later tests start clean.
        s.input("/story reset Dev");
        s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }
}

/*
 * Places a red gift and a garland between two fences, then switches /noel off and on. Off must
 * remove both and refuse further placing. On must bring back the gift and the garland's link. The
 * test ends in auto mode.
 */
package com.dornetor.mod.noel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** /noel: the decorations and garlands placed are remembered, put away and put back. */
class NoelFeteTest {
    /**
     * Returns the garland knots in the overworld within 8 blocks of the player's bounding box.
     */
    static List<GarlandKnot> knots(Start s) {
        return s.server.overworld().getEntitiesOfClass(GarlandKnot.class, s.player.getBoundingBox().inflate(8));
    }

    @Test
    void placedDecorationsArePutAwayAndBackWithTheMode() {
        Start s = Booted.get();
        s.player.teleportTo(-20.5, 64, 1020.5);
        BlockPos gift = new BlockPos(-20, 64, 1022);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Noel.CADEAU_ROUGE.get()));
        // Using the block at y 63 puts the gift on top of it, at y 64, which is the gift position
        // checked next.
        s.input("use -20 63 1022");
        assertEquals(Noel.CADEAU_ROUGE.get(), s.server.overworld().getBlockState(gift).getBlock());
        // Une guirlande tendue entre deux barrières.
        s.server.overworld().setBlock(new BlockPos(-24, 64, 1018), Blocks.OAK_FENCE.defaultBlockState(), 3);
        s.server.overworld().setBlock(new BlockPos(-18, 64, 1018), Blocks.OAK_FENCE.defaultBlockState(), 3);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Noel.GUIRLANDE.get()));
        // The first use on a fence only starts the garland. The second use, at the other fence,
        // stretches it, and that gives one knot for each fence.
        s.input("use -24 64 1018");
        assertTrue(s.input("use -18 64 1018").contains("[action bar] Guirlande tendue"));
        assertEquals(2, knots(s).size());

        assertTrue(s.input("/noel off").contains("[chat] Décorations de Noël : rangées (fixé)"));
        // The command alone does not change the world. The decorations are removed during the tick
        // that follows it.
        s.input("tick");
        assertTrue(s.server.overworld().getBlockState(gift).isAir());
        assertEquals(List.of(), knots(s));
        // Rangées : on ne peut plus en poser.
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Noel.CADEAU_ROUGE.get()));
        // While put away, placing is refused with the NoelFete.RANGE message, and the target (-18,
        // 64, 1022), which is gift.east(2), stays air.
        assertTrue(s.input("use -18 63 1022").contains("[action bar] " + NoelFete.RANGE));
        assertEquals(Blocks.AIR, s.server.overworld().getBlockState(gift.east(2)).getBlock());

        assertTrue(s.input("/noel on").contains("[chat] Décorations de Noël : posées (fixé)"));
        s.input("tick");
        assertEquals(Noel.CADEAU_ROUGE.get(), s.server.overworld().getBlockState(gift).getBlock());
        // Only the knot at x -24 is checked. Its links must list the other fence, which shows the
        // garland was restored as well as the knots.
        assertEquals(List.of(List.of(new BlockPos(-18, 64, 1018))),
                knots(s).stream().filter(k -> k.blockPosition().getX() == -24).map(k -> List.copyOf(k.links())).toList());
        // Goes back to auto mode and empties the hand for the tests that follow.
        s.input("/noel auto");
        s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }
}

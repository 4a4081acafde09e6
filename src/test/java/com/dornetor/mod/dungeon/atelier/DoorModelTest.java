package com.dornetor.mod.dungeon.atelier;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.FoxItems;

import host.Booted;
import host.Start;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class DoorModelTest {
    static String chat(Start s, String line) {
        return String.join("\n", s.input(line).stream().filter(l -> l.startsWith("[chat] ")).toList());
    }

    @Test
    void aDoorModelSavedInTheProjectFramesThePassagesOfItsTrial() {
        Start s = Booted.get();
        var lv = s.server.overworld();
        // Le modèle : 5 × 6 × 2, cadre d'or, passage 3 × 4 en blocs Porte.
        for (int x = 0; x < 5; x++)
            for (int y = 0; y < 6; y++)
                for (int z = 0; z < 2; z++)
                    lv.setBlock(new BlockPos(-2000 + x, 64 + y, -2000 + z), x >= 1 && x <= 3 && y >= 1 && y <= 4
                            ? FoxBlocks.DONJON_PORTE.get().defaultBlockState() : Blocks.GOLD_BLOCK.defaultBlockState(), 3);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FoxItems.DUNGEON_WAND.get()));
        EssaiTest.send(s, "donjon.projet.choisir", "donjon", "crypt", 2);
        s.input("use -2000 64 -2000");
        s.input("use -1996 69 -1999");
        String saved = chat(s, "/donjon projet enregistrer crypt porte -1998 65 -2000 Porte dorée");
        assertTrue(saved.contains("« Porte dorée » ") && saved.contains(" dans Crypte") && saved.contains("passage 3 × 4"), saved);
        s.input("/donjon projet essai crypt -2000 64 -1700 nord");
        String made = chat(s, "tick 60");
        assertTrue(made.contains("Donjon d'essai « Crypte »"), made);
        int gold = 0;
        for (int x = -2075; x <= -1925; x++)
            for (int y = 40; y <= 80; y++)
                for (int z = -1780; z <= -1690; z++)
                    if (lv.getBlockState(new BlockPos(x, y, z)).is(Blocks.GOLD_BLOCK)) gold++;
        assertTrue(gold >= 14, gold + " gold blocks: the frame stands in the passages");
        chat(s, "/donjon projet effacer");
    }
}

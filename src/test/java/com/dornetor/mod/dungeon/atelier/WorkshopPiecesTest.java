package com.dornetor.mod.dungeon.atelier;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.FoxItems;
import com.dornetor.mod.client.story.StoryClient;
import com.google.gson.JsonParser;

import host.Booted;
import host.Start;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Pieces of the crypt's workshop project that are not rooms, seen in its trial. */
class WorkshopPiecesTest {
    static String chat(Start s, String line) {
        return String.join("\n", s.input(line).stream().filter(l -> l.startsWith("[chat] ")).toList());
    }

    /** Corners on the box with the wand, then saved in the crypt's project. */
    static String save(Start s, String cat, BlockPos a, BlockPos b, String nom) {
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FoxItems.DUNGEON_WAND.get()));
        EssaiTest.send(s, "donjon.projet.choisir", "donjon", "crypt", 2);
        s.input("use " + a.getX() + " " + a.getY() + " " + a.getZ());
        s.input("use " + b.getX() + " " + b.getY() + " " + b.getZ());
        String saved = chat(s, "/donjon projet enregistrer crypt " + cat + " " + a.getX() + " " + a.getY() + " " + a.getZ() + " " + nom);
        // Held, the wand has the client scan 49 chunks for corners every tick, which makes the next ticks slow.
        s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return saved;
    }

    /** A trial of the crypt's project, then the blocks of that kind it holds. */
    static int trial(Start s, int x, Block block) {
        s.input("/donjon projet essai crypt " + x + " 64 -1700 nord");
        String made = chat(s, "tick 60");
        assertTrue(made.contains("Donjon d'essai « Crypte »"), made);
        int n = 0;
        // Its rooms spread on every side of the anchor (-1700), south of it too.
        for (BlockPos c : BlockPos.betweenClosed(x - 120, 40, -1820, x + 120, 80, -1580))
            if (s.server.overworld().getBlockState(c).is(block)) n++;
        chat(s, "/donjon projet effacer");
        return n;
    }

    @Test
    void aDoorModelFramesThePassagesOfTheTrial() {
        Start s = Booted.get();
        // Le modèle : 5 × 6 × 2, cadre d'or, passage 3 × 4 en blocs Porte.
        for (BlockPos c : BlockPos.betweenClosed(-2000, 64, -2000, -1996, 69, -1999))
            s.server.overworld().setBlock(c, c.getX() > -2000 && c.getX() < -1996 && c.getY() > 64 && c.getY() < 69
                    ? FoxBlocks.DONJON_PORTE.get().defaultBlockState() : Blocks.GOLD_BLOCK.defaultBlockState(), 3);
        String saved = save(s, "porte", new BlockPos(-2000, 64, -2000), new BlockPos(-1996, 69, -1999), "Porte dorée");
        assertTrue(saved.contains("« Porte dorée » ") && saved.contains("passage 3 × 4"), saved);
        int gold = trial(s, -2000, Blocks.GOLD_BLOCK);
        assertTrue(gold >= 14, gold + " gold blocks: the frame stands in the passages");
    }

    @Test
    void aDecorIsLaidInTheRoomsOfTheTrial() {
        Start s = Booted.get();
        // La stèle : deux blocs de lapis, la couche du bas faisant sol.
        for (BlockPos c : BlockPos.betweenClosed(-2300, 64, -2000, -2300, 65, -2000))
            s.server.overworld().setBlock(c, Blocks.LAPIS_BLOCK.defaultBlockState(), 3);
        String saved = save(s, "prefab", new BlockPos(-2300, 64, -2000), new BlockPos(-2300, 65, -2000), "Stèle");
        assertTrue(saved.contains("« Stèle » "), saved);
        // Réglages du projet (écran du bâton) : deux décors par salle.
        StoryClient.send("donjon.reglages.sauver", JsonParser.parseString(
                "{\"id\":\"crypt\",\"reglages\":{\"prefabs_min\":2,\"prefabs_max\":2}}").getAsJsonObject());
        s.input("tick 2");
        assertTrue(trial(s, -2300, Blocks.LAPIS_BLOCK) >= 2, "the decor stands in the rooms");
    }
}

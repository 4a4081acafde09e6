/*
 * Raises block-breaking speed for mining and woodcutting by the player's talent bonus.
 * onBreakSpeed picks the job from the block and held tool, then asks JobTalents on the server or
 * estimates on the client from TalentCatalog's client maps and clientLevel. isOre and isStone
 * classify blocks, and color gives a tint per block kind.
 */
package com.dornetor.mod.talent;

import com.dornetor.mod.FoxBlocks;

import java.util.function.ToIntFunction;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Bonus de vitesse des talents : minage et coupe. */
public final class TalentSpeed {
    private TalentSpeed() {}

    /** Niveau d'un métier pour le joueur local, fourni côté client. */
    public static ToIntFunction<String> clientLevel = j -> 0;

    public static void onBreakSpeed(PlayerEvent.BreakSpeed e) {
        Player p = e.getEntity();
        BlockState s = e.getState();
        String job;
        // Stone or ore needs a tool that can dig as a pickaxe, logs need an axe; any other block
        // or tool leaves the speed unchanged.
        if ((isOre(s) || isStone(s)) && p.getMainHandItem().canPerformAction(ItemAbilities.PICKAXE_DIG)) job = "mining";
        else if (s.is(BlockTags.LOGS) && p.getMainHandItem().canPerformAction(ItemAbilities.AXE_DIG)) job = "woodcutting";
        else return;
        // côté client : estimation à partir des données connues localement
        float bonus = p.level().isClientSide ? clientBonus(job) : JobTalents.speedBonus(p, job);
        // Multiplies the speed already set by earlier listeners: a bonus of 0.06 turns 10.0 into
        // 10.6.
        if (bonus > 0) e.setNewSpeed(e.getNewSpeed() * (1 + bonus));
    }

    /** Estimation client : rangs de vitesse + buffs encore actifs (valeur, fin en ms). */
    private static float clientBonus(String job) {
        // Three 'V' ranks within the known level give 0.06 before buffs.
        float b = TalentCatalog.SPEED_PER * TalentCatalog.count(TalentCatalog.CLIENT_PICKS.get(job),
                clientLevel.applyAsInt(job), 'V');
        long now = System.currentTimeMillis();
        for (var entry : TalentCatalog.CLIENT_BUFF.entrySet()) {
            // Adds each buff whose end time is still ahead; expired entries are skipped, not
            // removed.
            if (entry.getKey().startsWith(job + ".") && entry.getValue()[1] > now)
                b += (float) entry.getValue()[0];
        }
        return b;
    }

    public static boolean isStone(BlockState s) {
        return s.is(Tags.Blocks.STONES) || s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(BlockTags.BASE_STONE_NETHER);
    }

    public static boolean isOre(BlockState s) {
        // Ancient debris and the listed mod ore blocks count as ores alongside the common ore tag.
        if (s.is(Tags.Blocks.ORES) || s.is(Blocks.ANCIENT_DEBRIS)) return true;
        Block b = s.getBlock();
        return b == FoxBlocks.TIN_ORE.get() || b == FoxBlocks.DEEPSLATE_TIN_ORE.get()
                || b == FoxBlocks.SILVER_ORE.get() || b == FoxBlocks.DEEPSLATE_SILVER_ORE.get()
                || b == FoxBlocks.MANGANESE_ORE.get() || b == FoxBlocks.DEEPSLATE_MANGANESE_ORE.get()
                || b == FoxBlocks.COBALT_ORE.get() || b == FoxBlocks.DEEPSLATE_COBALT_ORE.get()
                || b == FoxBlocks.INFERNITE_ORE.get() || b == FoxBlocks.ETHERITE_ORE.get();
    }

    /** Teinte associée au bloc : bûche ou type de minerai. */
    public static int color(BlockState s) {
        // Tests run in order and the first match wins; blocks matching none get the last value.
        if (s.is(BlockTags.LOGS)) return 0x8BE07A;
        if (s.is(Tags.Blocks.ORES_DIAMOND)) return 0x5FF2E8;
        if (s.is(Tags.Blocks.ORES_EMERALD)) return 0x3DE36A;
        if (s.is(Tags.Blocks.ORES_GOLD)) return 0xFFD54A;
        if (s.is(Tags.Blocks.ORES_IRON)) return 0xE8B898;
        if (s.is(Tags.Blocks.ORES_COPPER)) return 0xE8804A;
        if (s.is(Tags.Blocks.ORES_REDSTONE)) return 0xFF3B3B;
        if (s.is(Tags.Blocks.ORES_LAPIS)) return 0x4A6BFF;
        if (s.is(Tags.Blocks.ORES_COAL)) return 0x9A9A9A;
        if (s.is(Blocks.ANCIENT_DEBRIS)) return 0xB0705A;
        return 0xF5BF7A;
    }
}

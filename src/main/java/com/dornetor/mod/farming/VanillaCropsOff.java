/*
 * Turns off vanilla farming: placing a vanilla crop block is cancelled, natural growth is held
 * back and bone meal fails on it, and StripLoot removes vanilla seeds and produce from loot.
 * register must be called to hook the three handlers into the NeoForge bus, and all three rely on
 * isVanillaCrop as their single test. StripLoot runs apart from those handlers, through the loot
 * modifier system that its codec serves.
 */
package com.dornetor.mod.farming;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;
import net.neoforged.neoforge.event.entity.player.BonemealEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.CropGrowEvent;

public final class VanillaCropsOff {

    private VanillaCropsOff() {}

    /**
     * Each method reference is bound by its parameter type, so each handler receives only the
     * event class it declares.
     */
    static void register() {
        NeoForge.EVENT_BUS.addListener(VanillaCropsOff::onPlace);
        NeoForge.EVENT_BUS.addListener(VanillaCropsOff::onGrow);
        NeoForge.EVENT_BUS.addListener(VanillaCropsOff::onBonemeal);
    }

    /**
     * Compares the block itself, not state properties, so every age of a crop matches; attached
     * stems are listed too, so a stem that already set a melon or pumpkin is caught as well.
     */
    public static boolean isVanillaCrop(BlockState state) {
        Block block = state.getBlock();
        return block == Blocks.WHEAT
                || block == Blocks.CARROTS
                || block == Blocks.POTATOES
                || block == Blocks.BEETROOTS
                || block == Blocks.MELON_STEM
                || block == Blocks.ATTACHED_MELON_STEM
                || block == Blocks.PUMPKIN_STEM
                || block == Blocks.ATTACHED_PUMPKIN_STEM
                || block == Blocks.SWEET_BERRY_BUSH
                || block == Blocks.COCOA
                || block == Blocks.TORCHFLOWER_CROP
                || block == Blocks.PITCHER_CROP;
    }

    /**
     * Cancelling the event refuses the placement for any entity, but only server players get the
     * notice; the true flag shows it in the action bar instead of chat.
     */
    private static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!isVanillaCrop(event.getPlacedBlock())) return;
        event.setCanceled(true);
        if (event.getEntity() instanceof ServerPlayer player) {
            player.displayClientMessage(Component.literal(
                            "Les plantes de base ne poussent pas ici : sème les graines d'Elvania.")
                    .withStyle(ChatFormatting.YELLOW), true);
        }
    }

    private static void onGrow(CropGrowEvent.Pre event) {
        if (isVanillaCrop(event.getState())) {
            // Other crops keep the event's default result, so mod crops grow normally.
            event.setResult(CropGrowEvent.Pre.Result.DO_NOT_GROW);
        }
    }

    private static void onBonemeal(BonemealEvent event) {
        if (isVanillaCrop(event.getState())) {
            // Marking the event unsuccessful makes bone meal do nothing on these crops.
            event.setSuccessful(false);
        }
    }

    /**
     * Covers crop items as well as seeds, plus the poisonous potato that potato plants can drop.
     */
    static final Set<Item> GONE = Set.of(
            Items.WHEAT_SEEDS, Items.BEETROOT_SEEDS, Items.MELON_SEEDS, Items.PUMPKIN_SEEDS,
            Items.TORCHFLOWER_SEEDS, Items.PITCHER_POD,
            Items.WHEAT, Items.CARROT, Items.POTATO, Items.POISONOUS_POTATO, Items.BEETROOT,
            Items.SWEET_BERRIES, Items.COCOA_BEANS);

    public static class StripLoot extends LootModifier {

        /**
         * codecStart reads only the loot conditions, so this modifier's data holds nothing beyond
         * them.
         */
        public static final MapCodec<StripLoot> CODEC = RecordCodecBuilder.mapCodec(i -> codecStart(i)
                .apply(i, StripLoot::new));

        public StripLoot(LootItemCondition[] conditions) {
            super(conditions);
        }

        @Override
        protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext ctx) {
            // Whole stacks are dropped whatever their count, the list is edited in place, and
            // items not in GONE keep their order.
            loot.removeIf(stack -> GONE.contains(stack.getItem()));
            return loot;
        }

        @Override
        public MapCodec<? extends IGlobalLootModifier> codec() {
            return CODEC;
        }
    }
}

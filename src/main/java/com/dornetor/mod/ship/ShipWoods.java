/*
 * For each of four colour prefixes, queues eleven wood blocks that copy spruce properties, each
 * with its own BlockItem gathered in ITEMS. init only registers suppliers on FoxBlocks.BLOCKS and
 * FoxItems.ITEMS, so it has to run while those deferred registers still accept entries. The done
 * flag turns later calls into no-ops.
 */
package com.dornetor.mod.ship;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.FoxItems;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.WoodType;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Les palettes bois du navire : chaque couleur (blanc/noir/bleu/rouge) donne des
 * planches, troncs, bois, escaliers, dalles, clôtures, portillons, portes et trappes — copiés
 * du sapin, avec chacun son objet.
 */
public final class ShipWoods {

    private ShipWoods() {
    }

    /**
     * Each prefix starts its blocks' ids. For example, ship_blue gives ship_blue_planks and
     * stripped_ship_blue_log.
     */
    public static final String[] COLORS = {"ship_white", "ship_black", "ship_blue", "ship_red"};

    /**
     * Collects the item holders of all 44 blocks (4 colours × 11) in registration order.
     */
    public static final List<DeferredHolder<Item, BlockItem>> ITEMS = new ArrayList<>();
    private static boolean done;

    /** Enregistre les blocs et leurs objets, une seule fois. */
    public static void init() {
        // Without this guard a second call would register every id again.
        if (done) return;
        done = true;
        for (String w : COLORS) {
            // The planks holder is kept because the stairs supplier below uses planks.get() for
            // its base state. That call resolves only when the stairs are built, after the planks
            // have been registered.
            var planks = reg(w + "_planks", () -> new Block(BlockBehaviour.Properties.ofFullCopy(Blocks.SPRUCE_PLANKS)));
            reg(w + "_log", () -> new RotatedPillarBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.SPRUCE_LOG)));
            reg("stripped_" + w + "_log", () -> new RotatedPillarBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.STRIPPED_SPRUCE_LOG)));
            reg(w + "_wood", () -> new RotatedPillarBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.SPRUCE_WOOD)));
            reg("stripped_" + w + "_wood", () -> new RotatedPillarBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.STRIPPED_SPRUCE_WOOD)));
            reg(w + "_stairs", () -> new StairBlock(planks.get().defaultBlockState(), BlockBehaviour.Properties.ofFullCopy(Blocks.SPRUCE_STAIRS)));
            reg(w + "_slab", () -> new SlabBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.SPRUCE_SLAB)));
            reg(w + "_fence", () -> new FenceBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.SPRUCE_FENCE)));
            // The fence gate takes WoodType.SPRUCE and the door and trapdoor take
            // BlockSetType.SPRUCE, so they behave like spruce as well as looking like it.
            reg(w + "_fence_gate", () -> new FenceGateBlock(WoodType.SPRUCE, BlockBehaviour.Properties.ofFullCopy(Blocks.SPRUCE_FENCE_GATE)));
            reg(w + "_door", () -> new DoorBlock(BlockSetType.SPRUCE, BlockBehaviour.Properties.ofFullCopy(Blocks.SPRUCE_DOOR)));
            reg(w + "_trapdoor", () -> new TrapDoorBlock(BlockSetType.SPRUCE, BlockBehaviour.Properties.ofFullCopy(Blocks.SPRUCE_TRAPDOOR)));
        }
    }

    private static <B extends Block> DeferredHolder<Block, B> reg(String id, Supplier<B> b) {
        var h = FoxBlocks.BLOCKS.register(id, b);
        // The item shares the block's id. Its supplier defers h.get() until item registration,
        // when the block already exists.
        ITEMS.add(FoxItems.ITEMS.register(id, () -> new BlockItem(h.get(), new Item.Properties())));
        return h;
    }
}

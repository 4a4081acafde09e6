// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RegisterColorHandlersEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.color.block.BlockColor;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.ItemLike;
import net.neoforged.fml.event.IModBusEvent;

public abstract class RegisterColorHandlersEvent extends net.neoforged.bus.api.Event implements IModBusEvent {
    /** Records the tint function of each block. */
    public static class Block extends RegisterColorHandlersEvent {
        private final Map<net.minecraft.world.level.block.Block, BlockColor> colors = new LinkedHashMap<>();

        /**
         * In this stub, register only records each block in the map that getColors returns;
         * NeoForge instead hands the color to the game's BlockColors.
         */
        public void register(BlockColor color, net.minecraft.world.level.block.Block... blocks) {
            for (net.minecraft.world.level.block.Block b : blocks) colors.put(b, color);
        }

        public Map<net.minecraft.world.level.block.Block, BlockColor> getColors() {
            return colors;
        }
    }

    /** Records the tint function of each item. */
    public static class Item extends RegisterColorHandlersEvent {
        private final Map<ItemLike, ItemColor> colors = new LinkedHashMap<>();

        /**
         * In this stub, register only records each item in this map; NeoForge instead hands the
         * color to the game's ItemColors.
         */
        public void register(ItemColor color, ItemLike... items) {
            for (ItemLike i : items) colors.put(i, color);
        }

        public Map<ItemLike, ItemColor> getColors() {
            return colors;
        }
    }

    /** Records the extra biome colour resolvers the mod adds. */
    public static class ColorResolvers extends RegisterColorHandlersEvent {
        private final List<ColorResolver> resolvers = new ArrayList<>();

        public void register(ColorResolver resolver) {
            resolvers.add(resolver);
        }

        public List<ColorResolver> getResolvers() {
            return resolvers;
        }
    }
}

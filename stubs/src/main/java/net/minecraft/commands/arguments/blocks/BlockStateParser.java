// Stand-in for Minecraft (net.minecraft.commands.arguments.blocks.BlockStateParser): holds only what this mod calls.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Reads "ns:block[prop=value,...]{nbt}". */
public class BlockStateParser {
    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String text, boolean allowNbt) throws CommandSyntaxException {
        int br = text.indexOf('['), cb = text.indexOf('{');
        int end = br >= 0 ? br : cb >= 0 ? cb : text.length();
        ResourceLocation id = ResourceLocation.tryParse(text.substring(0, end).trim());
        if (id == null) throw CommandSyntaxException.of("Invalid ID: " + text.substring(0, end));
        Block block = blocks.get(ResourceKey.create(Registries.BLOCK, id)).map(h -> h.value())
                .orElseThrow(() -> CommandSyntaxException.of("Unknown block type '" + id + "'"));
        BlockState state = block.defaultBlockState();
        Map<Property<?>, Comparable<?>> props = new LinkedHashMap<>();
        if (br >= 0) {
            int close = text.indexOf(']', br);
            if (close < 0) throw CommandSyntaxException.of("Expected closing ] for block state properties");
            String body = text.substring(br + 1, close).trim();
            for (String pair : body.isEmpty() ? new String[0] : body.split(",")) {
                String[] kv = pair.split("=", 2);
                if (kv.length != 2) throw CommandSyntaxException.of("Expected value for property '" + kv[0].trim() + "'");
                Property<?> p = find(state, kv[0].trim());
                if (p == null) throw CommandSyntaxException.of("Block " + id + " does not have property '" + kv[0].trim() + "'");
                state = set(state, p, kv[1].trim(), id);
                // A property given twice keeps its last value here, where Minecraft fails with a
                // duplicate-property error.
                props.put(p, state.getValue(p));
            }
            end = close + 1;
        }
        CompoundTag nbt = null;
        int nbtAt = text.indexOf('{', end);
        if (nbtAt >= 0) {
            if (!allowNbt) throw CommandSyntaxException.of("NBT tags are not allowed here");
            nbt = TagParser.parseTag(text.substring(nbtAt));
        }
        return new BlockResult(state, props, nbt);
    }

    private static Property<?> find(BlockState state, String name) {
        for (Property<?> p : state.getValues().keySet()) if (p.getName().equals(name)) return p;
        return null;
    }

    private static <T extends Comparable<T>> BlockState set(BlockState s, Property<T> p, String value, ResourceLocation id) throws CommandSyntaxException {
        Optional<T> v = p.getValue(value);
        if (v.isEmpty()) throw CommandSyntaxException.of("Block " + id + " does not accept '" + value + "' for " + p.getName() + " property");
        return s.setValue(p, v.get());
    }

    public record BlockResult(BlockState blockState, Map<Property<?>, Comparable<?>> properties, CompoundTag nbt) {
    }
}

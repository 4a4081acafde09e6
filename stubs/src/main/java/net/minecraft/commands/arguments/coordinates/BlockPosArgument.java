// Stand-in for Minecraft (net.minecraft.commands.arguments.coordinates.BlockPosArgument): holds only what this mod calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class BlockPosArgument implements ArgumentType<Coordinates> {
    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> c, String name) {
        return c.getArgument(name, Coordinates.class).getBlockPos(c.getSource());
    }

    /** The position, if its chunk is loaded in the source's level; else a syntax error. */
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> c, String name) throws CommandSyntaxException {
        BlockPos pos = getBlockPos(c, name);
        ServerLevel level = c.getSource().getLevel();
        if (!level.hasChunkAt(pos)) throw CommandSyntaxException.of("That position is not loaded");
        if (!level.isInWorldBounds(pos)) throw CommandSyntaxException.of("That position is out of this world!");
        return pos;
    }

    /**
     * listSuggestions is not overridden, so nothing is suggested here; Minecraft suggests relative
     * or looked-at block coordinates.
     */
    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException { return Coordinates.parse(reader, true, false); }
}

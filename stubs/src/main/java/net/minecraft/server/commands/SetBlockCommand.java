// Stand-in for Minecraft (net.minecraft.server.commands.SetBlockCommand): the game's /setblock, registered by Commands.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

/** /setblock &lt;pos&gt; &lt;block&gt;: the block (with its [properties]) replaces the one there. */
public final class SetBlockCommand {
    private SetBlockCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("setblock").requires(s -> s.hasPermission(2))
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .then(Commands.argument("block", StringArgumentType.greedyString()).executes(c -> {
                            BlockPos pos = BlockPosArgument.getLoadedBlockPos(c, "pos");
                            var state = BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK.asLookup(),
                                    StringArgumentType.getString(c, "block"), false).blockState();
                            if (!c.getSource().getLevel().setBlock(pos, state, 3)) {
                                c.getSource().sendFailure(Component.literal("Could not set the block"));
                                return 0;
                            }
                            c.getSource().sendSuccess(() -> Component.literal("Changed the block at "
                                    + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), true);
                            return 1;
                        }))));
    }
}

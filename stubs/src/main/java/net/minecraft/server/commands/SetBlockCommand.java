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
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;

/** /setblock &lt;pos&gt; &lt;block&gt;: the block (with its [properties] and its block entity's {nbt}) replaces the one there. */
public final class SetBlockCommand {
    private SetBlockCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // This stub takes no destroy, keep or replace mode, unlike the game's /setblock.
        dispatcher.register(Commands.literal("setblock").requires(s -> s.hasPermission(2))
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .then(Commands.argument("block", StringArgumentType.greedyString()).executes(c -> {
                            BlockPos pos = BlockPosArgument.getLoadedBlockPos(c, "pos");
                            String block = StringArgumentType.getString(c, "block");
                            int nbt = block.indexOf('{');
                            var state = BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK.asLookup(),
                                    nbt < 0 ? block : block.substring(0, nbt), false).blockState();
                            var level = c.getSource().getLevel();
                            if (!level.setBlock(pos, state, 3)) {
                                c.getSource().sendFailure(Component.literal("Could not set the block"));
                                return 0;
                            }
                            var be = nbt < 0 ? null : level.getBlockEntity(pos);
                            if (be != null) {
                                // As the game does: the block entity's data, with the given fields over it.
                                be.loadWithComponents(be.saveWithoutMetadata(level.registryAccess())
                                        .merge(TagParser.parseTag(block.substring(nbt))), level.registryAccess());
                                be.setChanged();
                            }
                            c.getSource().sendSuccess(() -> Component.literal("Changed the block at "
                                    + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), true);
                            return 1;
                        }))));
    }
}

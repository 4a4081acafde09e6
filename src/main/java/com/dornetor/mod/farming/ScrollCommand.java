/*
 * Registers operator-only (permission level 2) server commands under the "culture" and "parchemin"
 * roots, which edit crop blocks and hand out recipe scrolls. Each "culture" subcommand resolves a
 * loaded block position and checks that the block is an ElvaniaCropBlock; if it is not, it sends a
 * failure and returns 0. The "stade" and "dore" subcommands pass the work to the crop block.
 * "vitrine" goes through showcase, which rebuilds the plant at a chosen level and stage and flags
 * it. The "parchemin" subcommands check recipe keys against RecipeBook, then give a scroll item or
 * teach recipes directly.
 */
package com.dornetor.mod.farming;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class ScrollCommand {
    private ScrollCommand() {}

    /**
     * Called from the command registration event. The three "culture" registrations use the same
     * root literal, and Brigadier merges children of the same name, so each call only adds its own
     * subcommand branch.
     */
    public static void register(RegisterCommandsEvent e) {
        e.getDispatcher().register(Commands.literal("culture")
            .requires(s -> s.hasPermission(2))
            .then(Commands.literal("stade")
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                    .then(Commands.argument("stade", IntegerArgumentType.integer(0, 3))
                        .executes(c -> {
                            ServerLevel level = c.getSource().getLevel();
                            // getLoadedBlockPos rejects positions that are not loaded with a
                            // command error, so the state read below comes from a loaded chunk.
                            BlockPos pos = BlockPosArgument.getLoadedBlockPos(c, "pos");
                            BlockState st = level.getBlockState(pos);
                            Block block = st.getBlock();
                            if (block instanceof ElvaniaCropBlock crop) {
                                // The argument type bounds the stage to 0..3, so growTo only ever
                                // receives values in that range.
                                crop.growTo(level, pos, IntegerArgumentType.getInteger(c, "stade"));
                                return 1;
                            }
                            // Reached for any other block, including air; returning 0 reports that
                            // the command had no effect.
                            c.getSource().sendFailure(Component.literal("Pas de plant ici"));
                            return 0;
                        })))));

        // The stage is required. The optional "niveau" (1..5) is the plant level passed to
        // showcase and defaults to 1, so "/culture vitrine ~ ~ ~ 2" shows stage 2 at level 1.
        e.getDispatcher().register(Commands.literal("culture")
            .requires(s -> s.hasPermission(2))
            .then(Commands.literal("vitrine")
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                    .then(Commands.argument("stade", IntegerArgumentType.integer(0, 3))
                        .executes(c -> showcase(c, 1))
                        .then(Commands.argument("niveau", IntegerArgumentType.integer(1, 5))
                            .executes(c -> showcase(c, IntegerArgumentType.getInteger(c, "niveau"))))))));

        e.getDispatcher().register(Commands.literal("culture")
            .requires(s -> s.hasPermission(2))
            .then(Commands.literal("dore")
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                    .executes(c -> {
                        ServerLevel level = c.getSource().getLevel();
                        BlockPos pos = BlockPosArgument.getLoadedBlockPos(c, "pos");
                        Block block = level.getBlockState(pos).getBlock();
                        if (block instanceof ElvaniaCropBlock crop) {
                            crop.makeGolden(level, pos);
                            return 1;
                        }
                        c.getSource().sendFailure(Component.literal("Pas de plant ici"));
                        return 0;
                    }))));

        e.getDispatcher().register(Commands.literal("parchemin")
            .requires(s -> s.hasPermission(2))
            .then(Commands.literal("donner")
                .then(Commands.argument("joueur", EntityArgument.player())
                    .then(Commands.argument("recette", StringArgumentType.greedyString())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                            java.util.stream.Stream.concat(java.util.stream.Stream.of("hasard"),
                                RecipeBook.learnable().stream()), b))
                        .executes(c -> {
                            ServerPlayer p = EntityArgument.getPlayer(c, "joueur");
                            // Trimmed so that trailing spaces swallowed by the greedy argument do
                            // not break the lookup.
                            String key = StringArgumentType.getString(c, "recette").trim();
                            // The keyword is replaced before validation by a key drawn with the
                            // target player's random source, so the unknown-recipe check also
                            // covers the drawn key.
                            if (key.equals("hasard")) key = RecipeBook.randomLearnable(p.getRandom());
                            if (RecipeBook.recipeOf(key) == null) {
                                c.getSource().sendFailure(Component.literal("Recette inconnue : " + key));
                                return 0;
                            }
                            ItemStack scroll = RecipeScrollItem.of(key);
                            String name = scroll.getHoverName().getString();
                            // Inventory.add shrinks the stack it stores, which is why the name is
                            // read first. When add returns false, the remaining stack is dropped
                            // into the world by the player.
                            if (!p.getInventory().add(scroll)) p.drop(scroll, false);
                            c.getSource().sendSuccess(() -> Component.literal(name + " donné à " + p.getGameProfile().getName()), false);
                            return 1;
                        }))))
            .then(Commands.literal("apprendre")
                .then(Commands.argument("joueur", EntityArgument.player())
                    .then(Commands.argument("recette", StringArgumentType.greedyString())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                            java.util.stream.Stream.concat(java.util.stream.Stream.of("tout"),
                                RecipeBook.learnable().stream()), b))
                        .executes(c -> {
                            ServerPlayer p = EntityArgument.getPlayer(c, "joueur");
                            String key = StringArgumentType.getString(c, "recette").trim();
                            // Counts only keys that exist and for which RecipeBook.learn returns
                            // true. For example, "tout" over 10 learnable keys, where learn
                            // succeeds for 3 of them, reports and returns 3.
                            int n = 0;
                            for (String k : (key.equals("tout") ? RecipeBook.learnable() : java.util.List.of(key))) {
                                if (RecipeBook.recipeOf(k) != null && RecipeBook.learn(p, k)) n++;
                            }
                            // Copied into a final local because the success message is built later
                            // by a lambda.
                            final int learned = n;
                            c.getSource().sendSuccess(() -> Component.literal(learned + " recette(s) apprise(s) par "
                                    + p.getGameProfile().getName()), false);
                            // The count is also the command result, so a run that teaches nothing
                            // reports 0.
                            return learned;
                        })))));
    }

    /**
     * Resets the crop at pos to lvl plants and re-initialises its block entity with lvl and 0. It
     * then applies the requested stage and flags the block entity, and a matching crop block
     * directly above, as a showcase.
     */
    private static int showcase(CommandContext<CommandSourceStack> c, int lvl) throws CommandSyntaxException {
        ServerLevel level = c.getSource().getLevel();
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(c, "pos");
        int stage = IntegerArgumentType.getInteger(c, "stade");
        BlockState st = level.getBlockState(pos);
        if (!(st.getBlock() instanceof ElvaniaCropBlock crop)) {
            c.getSource().sendFailure(Component.literal("Pas de plant ici"));
            return 0;
        }
        CropKind kind = crop.kind();
        // PLANTS is written first so that the block entity init and the growth step below work on
        // the new plant count. Flag 2 sends the change to clients without neighbour updates.
        level.setBlock(pos, st.setValue(ElvaniaCropBlock.PLANTS, lvl), 2);
        if (level.getBlockEntity(pos) instanceof ElvaniaCropBlockEntity be) be.init(lvl, 0);
        // Vine crops get AGE set straight from the stage, using a freshly read state so the PLANTS
        // value just written is kept. Every other form goes through growTo.
        if (kind.form == CropKind.Form.VINE) {
            level.setBlock(pos, level.getBlockState(pos).setValue(ElvaniaCropBlock.AGE, stage), 2);
        } else {
            crop.growTo(level, pos, stage);
        }
        // Looked up again after the growth step so that the flag lands on whatever block entity
        // sits at pos now.
        if (level.getBlockEntity(pos) instanceof ElvaniaCropBlockEntity shown) shown.setShowcase(true);
        // When the same crop block continues into the block above with its own block entity, that
        // part gets the same level reset and showcase flag. Its block state is left untouched.
        if (level.getBlockState(pos.above()).is(crop)
                && level.getBlockEntity(pos.above()) instanceof ElvaniaCropBlockEntity up) {
            up.init(lvl, 0);
            up.setShowcase(true);
        }
        return 1;
    }

}

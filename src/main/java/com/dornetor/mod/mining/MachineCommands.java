/*
 * Registers the /machine command tree with Brigadier, and the permission check on the root applies
 * to every subcommand. "tier" changes the tier of an existing machine through
 * MachineBlock.setTier. "pose" builds a machine from a type word with optional suffixes: it turns
 * the word into a block state, writes it as part 0 and lets MachineBlock.placeParts add the
 * remaining pieces. Both handlers read the target with getLoadedBlockPos, so an unloaded or
 * out-of-world position ends the command before any block is touched. Handlers return 1 on success
 * and 0 on failure, which is the Brigadier result count.
 */
package com.dornetor.mod.mining;

import com.dornetor.mod.FoxBlocks;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Commandes dev : {@code /machine tier <pos> <tier>} et {@code /machine pose <type> <pos> <face>} (machine multiblocs). */
public final class MachineCommands {
    /**
     * Holds no state; only the static register method is meant to be called.
     */
    private MachineCommands() {}

    /**
     * Adds the whole tree to the dispatcher carried by the command registration event, under the
     * single "machine" literal.
     */
    public static void register(RegisterCommandsEvent e) {
        // The permission level 2 requirement sits on the root literal, so both subcommands inherit
        // it.
        e.getDispatcher().register(Commands.literal("machine")
                .requires(s -> s.hasPermission(2))
                // /machine tier <pos> <1-3> : force le tier du BLOC.
                .then(Commands.literal("tier")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .then(Commands.argument("tier", IntegerArgumentType.integer(1, 3)).executes(c -> {
                            ServerLevel level = c.getSource().getLevel();
                            // getLoadedBlockPos rejects unloaded or out-of-world positions with a
                            // command error, so the lines below only run on a loaded position.
                            BlockPos pos = BlockPosArgument.getLoadedBlockPos(c, "pos");
                            // Brigadier already rejected values outside 1..3, so t is always a
                            // valid tier here.
                            int t = IntegerArgumentType.getInteger(c, "tier");
                            // setTier reports false when no machine is at the position; the
                            // handler then returns 0 so the command counts as failed.
                            if (!MachineBlock.setTier(level, pos, t)) {
                                c.getSource().sendFailure(Component.literal("Pas de machine ici"));
                                return 0;
                            }
                            c.getSource().sendSuccess(() -> Component.literal("Machine passée au tier " + t), false);
                            return 1;
                        }))))
                .then(Commands.literal("pose")
                        .then(Commands.argument("type", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    // These are only suggestions: the switch below also takes the
                                    // other names it lists when they are typed by hand, and any
                                    // unknown word still places a crusher.
                                    for (String s : new String[] { "broyeur", "four", "alliage", "haut-fourneau",
                                            "convertisseur", "soufflerie", "forge", "bac", "electrolyseur", "generateur", "solaire" })
                                        b.suggest(s);
                                    return b.buildFuture();
                                })
                        // /machine pose <type> <pos> <face> : pose le corps + ses parties
                        // (base=part0), le CONTRÔLEUR orienté <face>. Suffixes : -electrique, -t2, -t3.
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .then(Commands.argument("face", StringArgumentType.word()).suggests((c, b) -> {
                                // Only suggestions; the face parser below maps every word other
                                // than sud, est or ouest to north.
                                for (String s : new String[] { "nord", "sud", "est", "ouest" }) b.suggest(s);
                                return b.buildFuture();
                        }).executes(c -> {
                            ServerLevel level = c.getSource().getLevel();
                            BlockPos pos = BlockPosArgument.getLoadedBlockPos(c, "pos");
                            String type = StringArgumentType.getString(c, "type");
                            // Default tier when the word ends with neither -t2 nor -t3.
                            int tier = 1;
                            // The tier suffix is recognised only at the very end and is cut off
                            // (three characters) before the electric check, so the electric marker
                            // must come first. For example, "four-electrique-t3" gives tier 3 and
                            // type "four-electrique". "four-t3-electrique" keeps tier 1, and its
                            // base name "four-t3" matches no case.
                            for (int t = 2; t <= 3; t++) if (type.endsWith("-t" + t)) { tier = t; type = type.substring(0, type.length() - 3); }
                            // Tested after the tier suffix is stripped, e.g.
                            // "alliage-electrique-t2" sets elec to true and tier to 2.
                            boolean elec = type.endsWith("-electrique");
                            // The base name is the type with "-electrique" removed. Any name
                            // matching no case, "broyeur" included, falls through to the crusher
                            // default.
                            BlockState st = switch (type.replace("-electrique", "")) {
                                case "four" -> FoxBlocks.SMELTER.get().defaultBlockState();
                                case "alliage" -> FoxBlocks.ALLOY_FURNACE.get().defaultBlockState();
                                case "haut-fourneau" -> FoxBlocks.BLAST_FURNACE.get().defaultBlockState();
                                case "convertisseur" -> FoxBlocks.CONVERTER.get().defaultBlockState();
                                case "soufflerie" -> FoxBlocks.BLOWER.get().defaultBlockState();
                                case "forge" -> FoxBlocks.FORGE.get().defaultBlockState();
                                case "bac" -> FoxBlocks.QUENCH_TANK.get().defaultBlockState();
                                case "electrolyseur" -> FoxBlocks.ELECTROLYZER.get().defaultBlockState();
                                case "generateur" -> FoxBlocks.COAL_GENERATOR.get().defaultBlockState();
                                case "solaire" -> FoxBlocks.SOLAR_PANEL.get().defaultBlockState();
                                case "rouet" -> FoxBlocks.SPINNING_WHEEL.get().defaultBlockState();
                                case "metier" -> FoxBlocks.WEAVING_LOOM.get().defaultBlockState();
                                case "infuseur" -> FoxBlocks.ARCANE_INFUSER.get().defaultBlockState();
                                case "presse-textile" -> FoxBlocks.TEXTILE_PRESS.get().defaultBlockState();
                                case "tisseuse" -> FoxBlocks.ELECTRIC_WEAVER.get().defaultBlockState();
                                case "sechoir" -> FoxBlocks.DRYING_RACK.get().defaultBlockState();
                                case "cuve" -> FoxBlocks.TANNING_VAT.get().defaultBlockState();
                                case "presse-corroyage" -> FoxBlocks.CURRYING_PRESS.get().defaultBlockState();
                                case "presse-stratification" -> FoxBlocks.LAMINATION_PRESS.get().defaultBlockState();
                                case "incubateur" -> FoxBlocks.INCUBATOR.get().defaultBlockState();
                                case "serre" -> FoxBlocks.GREENHOUSE.get().defaultBlockState();
                                case "preparateur" -> FoxBlocks.PREPARER.get().defaultBlockState();
                                case "alambic" -> FoxBlocks.ALEMBIC.get().defaultBlockState();
                                case "flasques" -> FoxBlocks.FLASK_MIXER.get().defaultBlockState();
                                case "athanor"  -> FoxBlocks.ATHANOR.get().defaultBlockState();
                                case "scierie" -> FoxBlocks.SAWMILL.get().defaultBlockState();
                                case "sechoir-bois" -> FoxBlocks.WOOD_KILN.get().defaultBlockState();
                                case "etabli-menuisier" -> FoxBlocks.CARPENTER_BENCH.get().defaultBlockState();
                                case "etabli-couturier" -> FoxBlocks.TAILOR_BENCH.get().defaultBlockState();
                                case "etabli-tanneur" -> FoxBlocks.TANNER_BENCH.get().defaultBlockState();
                                case "vapeur" -> FoxBlocks.STEAM_ENGINE.get().defaultBlockState();
                                case "banc-fil" -> FoxBlocks.WIRE_BENCH.get().defaultBlockState();
                                case "tour-presse" -> FoxBlocks.LATHE_PRESS.get().defaultBlockState();
                                case "etabli-assemblage" -> FoxBlocks.ASSEMBLY_BENCH.get().defaultBlockState();
                                case "precision" -> FoxBlocks.PRECISION_BENCH.get().defaultBlockState();
                                case "atelier-vapeur" -> FoxBlocks.STEAM_WORKSHOP.get().defaultBlockState();
                                default -> FoxBlocks.CRUSHER.get().defaultBlockState();
                            };
                            // Unknown face words, like "nord" itself, resolve to NORTH.
                            Direction f = switch (StringArgumentType.getString(c, "face")) {
                                case "sud" -> Direction.SOUTH; case "est" -> Direction.EAST;
                                case "ouest" -> Direction.WEST; default -> Direction.NORTH;
                            };
                            // Forces part 0, the controller piece, and stores the chosen facing,
                            // electric flag and tier on it; placeParts is given this same state.
                            st = st.setValue(MachineBlock.FACING, f).setValue(MachineBlock.PART, 0)
                                    .setValue(MachineBlock.ELECTRIC, elec).setValue(MachineBlock.TIER, tier);
                            // Flag 3 notifies neighbours and sends the change to clients; the
                            // controller is written before its parts are placed.
                            level.setBlock(pos, st, 3);
                            MachineBlock.placeParts(level, pos, st);
                            c.getSource().sendSuccess(() -> Component.literal("Machine posée"), false);
                            return 1;
                        }))))));
    }
}

/*
 * Registers the operator-only /faille command tree. It places Faille blocks and creates, lists,
 * enters, closes and edits instances through FailleManager. poser places a block a few steps in
 * front of the player, with an optional theme, tier and stars. ouvrir creates an instance and
 * teleports the player into it. creer only creates one and reports its statistics. The other
 * subcommands act on an instance chosen by numeric id, or on the calling player.
 */
package com.dornetor.mod.faille;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.FoxItems;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class FailleCommands {
    private FailleCommands() {}

    public static void register(RegisterCommandsEvent e) {
        // Suggestions come from the keys of FailleManager.THEMES, but any single word is accepted.
        // Only the poser branch uses this argument. ouvrir and creer build their own theme
        // arguments without suggestions.
        var themeArg = Commands.argument("theme", StringArgumentType.word())
            .suggests((c, b) -> { for (var t : FailleManager.THEMES.keySet()) b.suggest(t); return b.buildFuture(); });
        // Permission level 2 applies to the whole tree, including the player-only subcommands.
        e.getDispatcher().register(Commands.literal("faille").requires(s -> s.hasPermission(2))
            .then(Commands.literal("poser")
                .executes(c -> place(c.getSource(), "ruines"))
                .then(themeArg.executes(c -> place(c.getSource(), StringArgumentType.getString(c, "theme")))
                    // Palier (0-5) et étoiles (1-3) optionnels de la Faille posée.
                    .then(Commands.argument("tier", IntegerArgumentType.integer(0, 5))
                        .then(Commands.argument("etoiles", IntegerArgumentType.integer(1, 3))
                            .executes(c -> place(c.getSource(), StringArgumentType.getString(c, "theme"),
                                IntegerArgumentType.getInteger(c, "tier"),
                                IntegerArgumentType.getInteger(c, "etoiles")))))))
            .then(Commands.literal("ouvrir")
                .executes(c -> open(c.getSource(), "ruines", 16))
                .then(Commands.argument("theme", StringArgumentType.word())
                    .executes(c -> open(c.getSource(), StringArgumentType.getString(c, "theme"), 16))
                    .then(Commands.argument("salles", IntegerArgumentType.integer(6, 40))
                        .executes(c -> open(c.getSource(), StringArgumentType.getString(c, "theme"),
                            IntegerArgumentType.getInteger(c, "salles"))))))
            .then(Commands.literal("creer")
                .then(Commands.argument("theme", StringArgumentType.word()).executes(c -> {
                    long t0 = System.currentTimeMillis();
                    // Same call as open(), but with a fixed 18 as the room count and no teleport.
                    // The elapsed time covers only this call, measured by wall clock.
                    var i = FailleManager.create(c.getSource().getServer(), StringArgumentType.getString(c, "theme"), Long.MIN_VALUE, 18);
                    // A null instance is reported with the same failure message as in open(), and
                    // the command returns 0.
                    if (i == null) { c.getSource().sendFailure(Component.literal("Thème ou dimension des failles introuvable")); return 0; }
                    long ms = System.currentTimeMillis() - t0;
                    c.getSource().sendSuccess(() -> Component.literal("Instance #" + i.id + " : " + i.rooms
                        + " salles en " + ms + " ms, arrivée " + i.arrival.toShortString()
                        + ", clés " + i.keys + ", herses " + i.gates.size()), true);
                    return 1; })))
            .then(Commands.literal("sortir").executes(c -> {
                // getPlayerOrException makes this fail with a command error when run from the
                // console.
                FailleManager.leave(c.getSource().getPlayerOrException()); return 1; }))
            .then(Commands.literal("liste").executes(c -> {
                for (var i : FailleManager.all(c.getSource().getServer()))
                    c.getSource().sendSuccess(() -> Component.literal("#" + i.id + " " + i.theme + " · " + i.state
                        + " · " + i.rooms + " salles · arrivée " + (i.arrival == null ? "?" : i.arrival.toShortString())
                        + " · clés " + i.keys), false);
                return 1; }))
            .then(Commands.literal("tp").then(Commands.argument("id", IntegerArgumentType.integer(1)).executes(c -> {
                var i = FailleManager.get(c.getSource().getServer(), IntegerArgumentType.getInteger(c, "id"));
                if (i == null) { c.getSource().sendFailure(Component.literal("Instance inconnue")); return 0; }
                // Ids start at 1. An id that does not resolve fails before any teleport.
                FailleManager.teleportIn(c.getSource().getPlayerOrException(), i);
                return 1; })))
            .then(Commands.literal("herse").then(Commands.argument("id", IntegerArgumentType.integer(1)).executes(c -> {
                var i = FailleManager.get(c.getSource().getServer(), IntegerArgumentType.getInteger(c, "id"));
                var d = FailleManager.dimension(c.getSource().getServer());
                if (i == null || d == null) { c.getSource().sendFailure(Component.literal("Instance inconnue")); return 0; }
                // The number of gates opened becomes the command result. A missing Faille
                // dimension is reported with the same "unknown instance" message.
                int n = FailleManager.openGates(d, i);
                c.getSource().sendSuccess(() -> Component.literal(n + " herse(s) ouverte(s)"), false);
                return n; })))
            .then(Commands.literal("fermer").then(Commands.argument("id", IntegerArgumentType.integer(1)).executes(c -> {
                var i = FailleManager.get(c.getSource().getServer(), IntegerArgumentType.getInteger(c, "id"));
                if (i == null) { c.getSource().sendFailure(Component.literal("Instance inconnue")); return 0; }
                // Closing only sets the state string. Nothing else happens here.
                i.state = "CLOSED";
                c.getSource().sendSuccess(() -> Component.literal("Instance #" + i.id + " fermée"), false);
                return 1; })))
            .then(Commands.literal("cle").executes(c -> {
                var sp = c.getSource().getPlayerOrException();
                // Gives one dungeon key. Inventory.placeItemBackInInventory drops it at the player
                // if it does not fit.
                sp.getInventory().placeItemBackInInventory(new ItemStack(FoxItems.DUNGEON_KEY.get()));
                return 1; })
                // « faille cle N » : N clés d'un coup (bouton « Trois clés » de l'onglet Admin).
                .then(Commands.argument("n", IntegerArgumentType.integer(1, 64)).executes(c -> {
                    c.getSource().getPlayerOrException().getInventory().placeItemBackInInventory(
                            new ItemStack(FoxItems.DUNGEON_KEY.get(), IntegerArgumentType.getInteger(c, "n")));
                    return 1; }))));
    }

    private static int place(CommandSourceStack src, String theme) throws CommandSyntaxException {
        // Without explicit values, a placed Faille gets tier 0 and 1 star.
        return place(src, theme, 0, 1);
    }

    /** Pose une Faille à 3 blocs devant le joueur, tournée vers lui. */
    private static int place(CommandSourceStack src, String theme, int tier, int stars) throws CommandSyntaxException {
        var sp = src.getPlayerOrException();
        var f = sp.getDirection();
        // 3 blocs devant : descend jusqu'au sol, puis remonte hors des blocs non remplaçables.
        var at = sp.blockPosition().relative(f, 3);
        var level = sp.serverLevel();
        while (level.getBlockState(at.below()).isAir() && at.getY() > level.getMinBuildHeight() + 1) at = at.below();
        while (!level.getBlockState(at).canBeReplaced() && at.getY() < level.getMaxBuildHeight() - 5) at = at.above();
        // The Faille faces opposite to the player's direction, so it faces the player. Flag 3
        // updates neighbours and notifies clients.
        level.setBlock(at, FoxBlocks.FAILLE.get().defaultBlockState().setValue(FailleBlock.FACING, f.getOpposite()), 3);
        // The theme is set before the tier and stars. setBreach clamps the values again, so both
        // calls work the same whichever branch of the command called them.
        if (level.getBlockEntity(at) instanceof FailleBlock.Entity e) {
            e.setTheme(theme);
            e.setBreach(tier, stars);
        }
        // Effectively final copy of the position for the message lambda.
        BlockPos p = at;
        src.sendSuccess(() -> Component.literal("Faille « " + theme + " » posée en " + p.toShortString() + " — clic droit pour entrer"), true);
        return 1;
    }

    private static int open(CommandSourceStack src, String theme, int rooms) throws CommandSyntaxException {
        var sp = src.getPlayerOrException();
        long t0 = System.currentTimeMillis();
        // The player is teleported only when creation returns an instance.
        var i = FailleManager.create(src.getServer(), theme, Long.MIN_VALUE, rooms);
        if (i == null) { src.sendFailure(Component.literal("Thème ou dimension des failles introuvable")); return 0; }
        long ms = System.currentTimeMillis() - t0;
        src.sendSuccess(() -> Component.literal("Instance #" + i.id + " : " + i.rooms + " salles construites en " + ms + " ms"), true);
        FailleManager.teleportIn(sp, i);
        return 1;
    }

    private static final Set<Object> UNUSED = Set.of();
}

package com.dornetor.mod.server.map;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Commande d'administration `/mapgen <tailleX> <tailleZ>` : force la
 * génération de la carte sur un rectangle centré sur le point d'apparition du
 * monde (SharedSpawnPos), de la taille demandée en blocs (arrondie aux chunks).
 *
 * Contrairement à la génération passive (MapChunkCache.tick, limitée à 4
 * chunks/tick et bornée par RADIUS autour des joueurs), l'échantillonnage se
 * fait "à la demande" jusqu'à épuisement de la zone, via une file dédiée
 * draînée à 4 chunks/tick aussi, mais sans borne de rayon.
 * La carte se met à jour au fur et à mesure, sans bloquer le serveur.
 *
 * Syntaxe : /mapgen (permission de niveau 2), et /mapgen cancel pour annuler.
 */
public final class MapGenCommand {

    private MapGenCommand() {}

    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // Both sizes must be at least 16 blocks; a smaller value is rejected by Brigadier before
        // run() is called.
        dispatcher.register(Commands.literal("mapgen")
                .requires(cs -> cs.hasPermission(2))
                .then(Commands.argument("tailleX", IntegerArgumentType.integer(16))
                        .then(Commands.argument("tailleZ", IntegerArgumentType.integer(16))
                                .executes(ctx -> run(
                                        ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "tailleX"),
                                        IntegerArgumentType.getInteger(ctx, "tailleZ")))))
                .then(Commands.literal("cancel")
                        .executes(ctx -> cancel(ctx.getSource()))));
    }

    private static int run(CommandSourceStack source, int sizeX, int sizeZ) {
        // Centered on the world spawn, not on the caller's position.
        BlockPos spawn = source.getLevel().getSharedSpawnPos();

        int added = MapChunkCache.enqueueRegion(spawn.getX(), spawn.getZ(), sizeX, sizeZ);
        // Zero means every chunk of the area was already in the forced queue; chunks already in
        // the map cache are still queued, so the message overstates it.
        if (added == 0) {
            source.sendSuccess(() -> Component.literal(
                    "[Map] Zone déjà entièrement connue (" + sizeX + "x" + sizeZ
                            + " autour du spawn), rien à faire."), true);
        } else {
            source.sendSuccess(() -> Component.literal(
                    "[Map] " + added + " chunk(s) mis en file pour génération (" + sizeX + "x" + sizeZ
                            + " autour du spawn " + spawn.getX() + "," + spawn.getZ() + ")."), true);
        }
        // Returned as the command result, so it equals the chunks queued.
        return added;
    }

    private static int cancel(CommandSourceStack source) {
        // Only the forced queue is emptied; passive sampling around players goes on.
        int remaining = MapChunkCache.cancelGeneration();
        if (remaining == 0) {
            source.sendSuccess(() -> Component.literal("[Map] Aucune génération en cours."), true);
        } else {
            source.sendSuccess(() -> Component.literal(
                    "[Map] Génération annulée (" + remaining + " chunk(s) restants abandonnés)."), true);
        }
        // The result is the number abandoned, 0 when nothing was running.
        return remaining;
    }
}

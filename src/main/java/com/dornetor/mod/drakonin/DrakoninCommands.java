/*
 * Registers the chat commands for Drakonin mounts with the server's Brigadier dispatcher when
 * register is called with the command registration event. /monture hands the calling player to
 * DrakoninCompanion.toggle. /drakonin, limited to permission level 2, either clears two keys from
 * the player's persistent data or creates an egg, a baby, a linked baby or an adult of a named
 * type next to the player, tamed to them.
 */
package com.dornetor.mod.drakonin;

import com.dornetor.mod.FoxEntities;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Arrays;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Commandes rapides :
 *  - /monture : bascule ta monture Drakonin.
 *  - /drakonin <type> <stade> (opérateurs) : fait apparaître un Drakonin.
 *  - /drakonin oublier (opérateurs) : vide l'écurie enregistrée sur le joueur.
 */
public final class DrakoninCommands {

    /**
     * Only static members; never instantiated.
     */
    private DrakoninCommands() {
    }

    public static void register(RegisterCommandsEvent e) {
        e.getDispatcher().register(Commands.literal("monture")
                .executes(c -> {
                    // getPlayerOrException fails the command for non-player sources such as the
                    // console.
                    DrakoninCompanion.toggle(c.getSource().getPlayerOrException());
                    return 1;
                }));

        // Permission level 2 restricts the whole tree, both the forget branch and spawning, to
        // operators.
        e.getDispatcher().register(Commands.literal("drakonin")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("oublier").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // Removes the saved data under both keys; a mount already out in the world is
                    // not touched here, as the message notes.
                    p.getPersistentData().remove("elvania_stable");
                    p.getPersistentData().remove("elvania_drakonin");
                    c.getSource().sendSuccess(
                            () -> Component.literal("Écurie vidée (la monture dehors disparaîtra)."), false);
                    return 1;
                }))
                .then(Commands.argument("type", StringArgumentType.word()).suggests((c, b) ->
                                SharedSuggestionProvider.suggest(
                                        Arrays.stream(DrakoninType.values()).map(t -> t.id), b))
                        .then(Commands.argument("stade", StringArgumentType.word()).suggests((c, b) ->
                                        SharedSuggestionProvider.suggest(new String[]{"oeuf", "bebe", "adulte", "lie"}, b))
                                .executes(c -> {
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    // Suggestions are only hints, so any word can arrive; byId
                                    // gives null for unknown ones and the command fails with
                                    // result 0.
                                    DrakoninType t = DrakoninType.byId(StringArgumentType.getString(c, "type"));
                                    if (t == null) {
                                        c.getSource().sendFailure(Component.literal("Type inconnu"));
                                        return 0;
                                    }
                                    ServerLevel level = p.serverLevel();
                                    // Only "oeuf", "bebe" and "lie" have their own case; "adulte"
                                    // and any other word, including typos, fall to default and
                                    // spawn an adult.
                                    switch (StringArgumentType.getString(c, "stade")) {
                                        case "oeuf" -> {
                                            DrakoninEggEntity egg = FoxEntities.DRAKONIN_EGG.get().create(level);
                                            // The egg receives the type as a preset rather than as
                                            // a living Drakonin.
                                            egg.setPresetType(t);
                                            egg.moveTo(p.getX(), p.getY(), p.getZ() + 2, 0, 0);
                                            level.addFreshEntity(egg);
                                        }
                                        case "bebe" -> {
                                            DrakoninBabyEntity b = FoxEntities.DRAKONIN_BABY.get().create(level);
                                            b.setDrakoninType(t);
                                            // Taming to the executing player makes them owner,
                                            // which DrakoninBabyEntity.mobInteract requires before
                                            // it accepts treats.
                                            b.tame(p);
                                            b.moveTo(p.getX(), p.getY(), p.getZ() + 2, 0, 0);
                                            level.addFreshEntity(b);
                                        }
                                        // lie : un bébé lié au joueur comme compagnon
                                        case "lie" -> {
                                            DrakoninBabyEntity b = FoxEntities.DRAKONIN_BABY.get().create(level);
                                            b.setDrakoninType(t);
                                            b.tame(p);
                                            b.moveTo(p.getX(), p.getY(), p.getZ() + 2, 0, 0);
                                            // Null stands where grow passes the baby it replaces,
                                            // since no earlier entity exists; as in grow, the link
                                            // is made before the baby is added to the world.
                                            DrakoninCompanion.link(p, b, null);
                                            level.addFreshEntity(b);
                                        }
                                        default -> {
                                            DrakoninEntity a = FoxEntities.DRAKONIN.get().create(level);
                                            a.setDrakoninType(t);
                                            a.tame(p);
                                            // The adult is placed three blocks along +Z instead of
                                            // two.
                                            a.moveTo(p.getX(), p.getY(), p.getZ() + 3, 0, 0);
                                            level.addFreshEntity(a);
                                        }
                                    }
                                    // Success is reported with the type suffix whatever stage was
                                    // chosen.
                                    c.getSource().sendSuccess(
                                            () -> Component.literal("Drakonin " + t.suffix + " invoqué."), false);
                                    return 1;
                                }))));
    }
}

/*
 * Registers the operator command /yokibird with a color word and a stage word, both with
 * suggestions, and spawns the matching egg, baby or adult two blocks from the calling player. The
 * color is resolved through YokibirdColor.byId, and the stage picks one of three branches. Babies
 * and adults are tamed to the caller and, for the "lie" stages, linked to them through
 * DrakoninCompanion before being added to the level.
 */
package com.dornetor.mod.yokibird;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.drakonin.DrakoninCompanion;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Arrays;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** {@code /yokibird <couleur> <stade>} (op) : spawn d'une Yokibird d'une couleur à un stade. */
public final class YokibirdCommands {
    private YokibirdCommands() {}

    public static void register(RegisterCommandsEvent e) {
        // Permission level 2 limits the command to operators; each argument takes a single word.
        e.getDispatcher().register(Commands.literal("yokibird").requires(s -> s.hasPermission(2))
                .then(Commands.argument("couleur", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                Arrays.stream(YokibirdColor.values()).map(t -> t.id), b))
                        .then(Commands.argument("stade", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        new String[]{"oeuf", "bebe", "adulte", "lie", "lie-adulte"}, b))
                                .executes(c -> {
                                    // Throws a command failure when run from a source that is not
                                    // a player, such as the console.
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    // byId accepts either the English id or the French name, so
                                    // "bleu" works even though only English ids are suggested.
                                    YokibirdColor col = YokibirdColor.byId(StringArgumentType.getString(c, "couleur"));
                                    if (col == null) {
                                        c.getSource().sendFailure(Component.literal("Couleur inconnue"));
                                        return 0;
                                    }
                                    ServerLevel level = p.serverLevel();
                                    // The spawn point is always 2 blocks toward +Z from the
                                    // player, whichever way the player faces.
                                    double x = p.getX(), y = p.getY(), z = p.getZ() + 2.0;
                                    switch (StringArgumentType.getString(c, "stade")) {
                                        case "oeuf" -> {
                                            YokibirdEggEntity egg = FoxEntities.YOKIBIRD_EGG.get().create(level);
                                            // The egg gets only a preset color and no placer, so
                                            // any player can crack it, and the last cracker
                                            // becomes the owner.
                                            egg.setPresetColor(col);
                                            egg.moveTo(x, y, z, 0f, 0f);
                                            level.addFreshEntity(egg);
                                        }
                                        // "bebe" and "lie" both spawn a baby tamed to the caller;
                                        // only "lie" also links it, with null as the third
                                        // argument.
                                        case "bebe", "lie" -> {
                                            YokibirdBabyEntity b = FoxEntities.YOKIBIRD_BABY.get().create(level);
                                            b.setColor(col);
                                            // Taming happens before the entity is added, so it
                                            // enters the world already owned.
                                            b.tame(p);
                                            b.moveTo(x, y, z, 0f, 0f);
                                            if (StringArgumentType.getString(c, "stade").equals("lie"))
                                                DrakoninCompanion.link(p, b, null);
                                            level.addFreshEntity(b);
                                        }
                                        // Any other stage word, including "adulte" and
                                        // unrecognised text, spawns a tamed adult; only
                                        // "lie-adulte" also links it.
                                        default -> {
                                            YokibirdEntity a = FoxEntities.YOKIBIRD.get().create(level);
                                            a.setColor(col);
                                            a.tame(p);
                                            a.moveTo(x, y, z, 0f, 0f);
                                            if (StringArgumentType.getString(c, "stade").equals("lie-adulte"))
                                                DrakoninCompanion.link(p, a, null);
                                            level.addFreshEntity(a);
                                        }
                                    }
                                    // Returns 1 for every spawn and 0 only for an unknown color.
                                    return 1;
                                }))));
    }
}

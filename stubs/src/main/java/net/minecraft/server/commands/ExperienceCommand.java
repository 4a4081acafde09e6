// Stand-in for Minecraft (net.minecraft.server.commands.ExperienceCommand): the game's /xp set ... levels, registered by Commands.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** /xp set &lt;targets&gt; &lt;amount&gt; levels: each target's experience level. */
public final class ExperienceCommand {
    private ExperienceCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only set with levels exists here; the game's /xp also has add and query, and works in
        // points too.
        dispatcher.register(Commands.literal("xp").requires(s -> s.hasPermission(2)).then(Commands.literal("set")
                .then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.argument("amount", IntegerArgumentType.integer(0)).then(Commands.literal("levels").executes(c -> {
                            var targets = EntityArgument.getPlayers(c, "targets");
                            int amount = IntegerArgumentType.getInteger(c, "amount");
                            for (ServerPlayer p : targets) p.setExperienceLevels(amount);
                            String on = targets.size() == 1 ? targets.iterator().next().getName().getString() : targets.size() + " players";
                            c.getSource().sendSuccess(() -> Component.literal("Set " + amount + " experience levels on " + on), true);
                            return targets.size();
                        }))))));
    }
}

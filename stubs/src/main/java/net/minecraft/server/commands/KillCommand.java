// Stand-in for Minecraft (net.minecraft.server.commands.KillCommand): the game's /kill, registered by Commands.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/** /kill &lt;targets&gt;: each entity selected is killed. */
public final class KillCommand {
    private KillCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Without targets the game kills the sender; this stub requires targets.
        dispatcher.register(Commands.literal("kill").requires(s -> s.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.entities()).executes(c -> {
                    var targets = EntityArgument.getEntities(c, "targets");
                    for (Entity e : targets) e.kill();
                    // The game sends translatable messages, not this literal text.
                    c.getSource().sendSuccess(() -> targets.size() == 1 ? Component.literal("Killed ").append(targets.iterator().next().getDisplayName())
                            : Component.literal("Killed " + targets.size() + " entities"), true);
                    return targets.size();
                })));
    }
}

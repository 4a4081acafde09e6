// Stand-in for Minecraft (net.minecraft.server.commands.ClearInventoryCommands): the game's /clear, registered by Commands.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** /clear &lt;targets&gt;: each target's inventory emptied; answers the items removed, an error when there were none. */
public final class ClearInventoryCommands {
    private ClearInventoryCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only the targets form is registered here, whereas the game's /clear also works with no
        // arguments, on the caller, and takes an optional item and a maximum count.
        dispatcher.register(Commands.literal("clear").requires(s -> s.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.players()).executes(c -> {
                    var targets = EntityArgument.getPlayers(c, "targets");
                    int n = 0;
                    for (ServerPlayer p : targets) {
                        for (int i = 0; i < p.getInventory().getContainerSize(); i++) n += p.getInventory().getItem(i).getCount();
                        p.getInventory().clearContent();
                    }
                    String who = targets.size() == 1 ? "player " + targets.iterator().next().getName().getString() : targets.size() + " players";
                    if (n == 0) throw CommandSyntaxException.of("No items were found on " + who);
                    int removed = n;
                    c.getSource().sendSuccess(() -> Component.literal("Removed " + removed + " item(s) from " + who), true);
                    return removed;
                })));
    }
}

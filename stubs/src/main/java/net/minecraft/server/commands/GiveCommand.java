// Stand-in for Minecraft (net.minecraft.server.commands.GiveCommand): the game's /give, registered by Commands.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** /give &lt;targets&gt; &lt;item&gt; [count]: the item goes into each target's inventory, what does not fit is dropped. */
public final class GiveCommand {
    private GiveCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("give").requires(s -> s.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.argument("item", ResourceLocationArgument.id())
                                .executes(c -> give(c, 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .executes(c -> give(c, IntegerArgumentType.getInteger(c, "count")))))));
    }

    /**
     * This stub sets no upper limit on count, while the game refuses more than 100 full stacks.
     * The game's item argument also takes components, which this plain id cannot carry.
     */
    private static int give(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.getId(c, "item");
        Item item = BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id) : null;
        if (item == null) throw CommandSyntaxException.of("Unknown item '" + id + "'");
        var targets = EntityArgument.getPlayers(c, "targets");
        for (ServerPlayer p : targets) {
            for (int left = count; left > 0; ) {
                ItemStack stack = new ItemStack(item, Math.min(left, item.getDefaultInstance().getMaxStackSize()));
                left -= stack.getCount();
                if (!p.getInventory().add(stack) && !stack.isEmpty()) p.drop(stack, false);
            }
        }
        Component name = new ItemStack(item, count).getDisplayName();
        c.getSource().sendSuccess(() -> Component.literal("Gave " + count + " ").append(name)
                .append(" to " + (targets.size() == 1 ? targets.iterator().next().getName().getString() : targets.size() + " players")), true);
        return targets.size();
    }
}

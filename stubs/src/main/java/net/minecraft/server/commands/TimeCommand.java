// Stand-in for Minecraft (net.minecraft.server.commands.TimeCommand): the game's /time set, registered by Commands.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/** /time set day|noon|night|midnight|&lt;ticks&gt;: every level's day time. */
public final class TimeCommand {
    private TimeCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only set is registered here, and its number is plain ticks, unlike the game's /time,
        // which also has add and query and takes a time with d, s or t units.
        dispatcher.register(Commands.literal("time").requires(s -> s.hasPermission(2)).then(Commands.literal("set")
                .then(Commands.literal("day").executes(c -> set(c, 1000)))
                .then(Commands.literal("noon").executes(c -> set(c, 6000)))
                .then(Commands.literal("night").executes(c -> set(c, 13000)))
                .then(Commands.literal("midnight").executes(c -> set(c, 18000)))
                .then(Commands.argument("time", IntegerArgumentType.integer(0))
                        .executes(c -> set(c, IntegerArgumentType.getInteger(c, "time"))))));
    }

    /** Sets every level's day time; answers the source level's time of day. */
    private static int set(CommandContext<CommandSourceStack> c, int time) {
        for (ServerLevel level : c.getSource().getServer().getAllLevels()) level.setDayTime(time);
        c.getSource().sendSuccess(() -> Component.literal("Set the time to " + time), true);
        return (int) (c.getSource().getLevel().getDayTime() % 24000L);
    }
}

// Stand-in for Minecraft (net.minecraft.server.commands.WeatherCommand): the game's /weather, registered by Commands.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.util.valueproviders.UniformInt;

/** /weather clear|rain|thunder: the overworld's rain and thunder, for a random time as the game draws it. */
public final class WeatherCommand {
    private WeatherCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // No optional duration can follow clear, rain or thunder here, unlike the game's /weather,
        // so the length is always the random draw.
        dispatcher.register(Commands.literal("weather").requires(s -> s.hasPermission(2))
                .then(Commands.literal("clear").executes(c -> set(c, false, false, UniformInt.of(12000, 180000), "clear")))
                .then(Commands.literal("rain").executes(c -> set(c, true, false, UniformInt.of(12000, 24000), "rain")))
                .then(Commands.literal("thunder").executes(c -> set(c, true, true, UniformInt.of(3600, 15600), "rain & thunder"))));
    }

    private static int set(CommandContext<CommandSourceStack> c, boolean rain, boolean thunder, UniformInt time, String name) {
        var level = c.getSource().getServer().overworld();
        int ticks = time.sample(level.getRandom());
        level.setWeatherParameters(rain ? 0 : ticks, rain ? ticks : 0, rain, thunder);
        c.getSource().sendSuccess(() -> Component.literal("Set the weather to " + name), true);
        return ticks;
    }
}

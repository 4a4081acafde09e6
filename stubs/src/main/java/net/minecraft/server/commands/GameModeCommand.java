// Stand-in for Minecraft (net.minecraft.server.commands.GameModeCommand): the game's /gamemode, registered by Commands.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

/** /gamemode &lt;mode&gt;: the source player's own game mode (nothing said when it already is). */
public final class GameModeCommand {
    private GameModeCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        var gamemode = Commands.literal("gamemode").requires(s -> s.hasPermission(2));
        // Only the mode is taken here; the game's /gamemode also accepts target players.
        for (GameType type : GameType.values()) gamemode.then(Commands.literal(type.getName()).executes(c -> set(c, type)));
        dispatcher.register(gamemode);
    }

    private static int set(CommandContext<CommandSourceStack> c, GameType type) throws CommandSyntaxException {
        if (!c.getSource().getPlayerOrException().setGameMode(type)) return 0;
        String name = Character.toUpperCase(type.getName().charAt(0)) + type.getName().substring(1) + " Mode";
        c.getSource().sendSuccess(() -> Component.literal("Set own game mode to " + name), true);
        return 1;
    }
}

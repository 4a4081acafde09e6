// Stand-in for Minecraft (net.minecraft.commands.Commands): holds only what this mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;

/** The server's command dispatcher, and the helpers to build command trees. */
public class Commands {
    public static final int LEVEL_ALL = 0;
    public static final int LEVEL_MODERATORS = 1;
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_ADMINS = 3;
    public static final int LEVEL_OWNERS = 4;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** The game's own commands that an op types (the mod's come with RegisterCommandsEvent). */
    public Commands() {
        net.minecraft.server.commands.GiveCommand.register(dispatcher);
        net.minecraft.server.commands.SetBlockCommand.register(dispatcher);
        net.minecraft.server.commands.SummonCommand.register(dispatcher);
        net.minecraft.server.commands.EffectCommands.register(dispatcher);
        net.minecraft.server.commands.TimeCommand.register(dispatcher);
        net.minecraft.server.commands.WeatherCommand.register(dispatcher);
        net.minecraft.server.commands.TeleportCommand.register(dispatcher);
        net.minecraft.server.commands.GameModeCommand.register(dispatcher);
        net.minecraft.server.commands.ClearInventoryCommands.register(dispatcher);
        net.minecraft.server.commands.ExperienceCommand.register(dispatcher);
        net.minecraft.server.commands.KillCommand.register(dispatcher);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** Runs the line (with or without its leading "/"); errors go back to the source as failure text. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        performCommand(command.startsWith("/") ? command.substring(1) : command, source);
    }

    /** Runs the line and answers the command's result (0 when it failed or a CommandEvent listener cancelled it). */
    public int performCommand(String command, CommandSourceStack source) {
        CommandEvent event = new CommandEvent(new ParseResults<>(new CommandContextBuilder<>(source), new StringReader(command)));
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return 0;
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
            return 0;
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
            return 0;
        }
    }
}

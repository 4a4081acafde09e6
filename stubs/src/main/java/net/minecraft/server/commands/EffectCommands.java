// Stand-in for Minecraft (net.minecraft.server.commands.EffectCommands): the game's /effect give and clear, registered by Commands.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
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
import net.minecraft.world.effect.MobEffectInstance;

/** /effect give &lt;targets&gt; &lt;effect&gt; [seconds] [amplifier] [hideParticles]: 30 s at level I unless given; /effect clear &lt;targets&gt;. */
public final class EffectCommands {
    private EffectCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The game's /effect give also accepts infinite as the duration. Its /effect clear also
        // works with no targets and can remove a single effect. This stub's clear takes only
        // targets and removes every effect.
        dispatcher.register(Commands.literal("effect").requires(s -> s.hasPermission(2))
                .then(Commands.literal("give").then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.argument("effect", ResourceLocationArgument.id())
                                .executes(c -> give(c, 30, 0, false))
                                .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 1000000))
                                        .executes(c -> give(c, IntegerArgumentType.getInteger(c, "seconds"), 0, false))
                                        .then(Commands.argument("amplifier", IntegerArgumentType.integer(0, 255))
                                                .executes(c -> give(c, IntegerArgumentType.getInteger(c, "seconds"),
                                                        IntegerArgumentType.getInteger(c, "amplifier"), false))
                                                .then(Commands.argument("hideParticles", BoolArgumentType.bool())
                                                        .executes(c -> give(c, IntegerArgumentType.getInteger(c, "seconds"),
                                                                IntegerArgumentType.getInteger(c, "amplifier"),
                                                                BoolArgumentType.getBool(c, "hideParticles")))))))))
                .then(Commands.literal("clear").then(Commands.argument("targets", EntityArgument.players()).executes(EffectCommands::clear))));
    }

    /** An instant effect (instant health) lasts its seconds as ticks, as the game gives it; hidden particles make it not visible. */
    private static int give(CommandContext<CommandSourceStack> c, int seconds, int amplifier, boolean hideParticles) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.getId(c, "effect");
        var effect = BuiltInRegistries.MOB_EFFECT.getHolder(id)
                .orElseThrow(() -> CommandSyntaxException.of("Unknown effect '" + id + "'"));
        var targets = EntityArgument.getPlayers(c, "targets");
        int n = 0;
        for (ServerPlayer p : targets) {
            // When no seconds are given, an instant effect gets 30 ticks here, where the game
            // gives it 1 tick.
            int ticks = effect.value().isInstantenous() ? seconds : seconds * 20;
            if (p.addEffect(new MobEffectInstance(effect, ticks, amplifier, false, !hideParticles), c.getSource().getEntity())) n++;
        }
        if (n == 0) throw CommandSyntaxException.of("Unable to apply this effect (target is either immune to effects, or has something stronger)");
        String to = targets.size() == 1 ? targets.iterator().next().getName().getString() : n + " targets";
        c.getSource().sendSuccess(() -> Component.literal("Applied effect ").append(effect.value().getDisplayName())
                .append(" to " + to), true);
        return n;
    }

    /** /effect clear &lt;targets&gt;: every effect taken off; an error when none had any. */
    private static int clear(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        var targets = EntityArgument.getPlayers(c, "targets");
        int n = 0;
        for (ServerPlayer p : targets) if (p.removeAllEffects()) n++;
        if (n == 0) throw CommandSyntaxException.of("Target has no effects to remove");
        String from = targets.size() == 1 ? targets.iterator().next().getName().getString() : n + " targets";
        c.getSource().sendSuccess(() -> Component.literal("Removed every effect from " + from), true);
        return n;
    }
}

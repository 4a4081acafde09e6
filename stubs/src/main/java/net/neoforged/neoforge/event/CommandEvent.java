// Stand-in for NeoForge (net.neoforged.neoforge.event.CommandEvent): holds only what this mod calls.
package net.neoforged.neoforge.event;

import com.mojang.brigadier.ParseResults;
import net.minecraft.commands.CommandSourceStack;
import net.neoforged.bus.api.ICancellableEvent;

/** A command is about to run; cancelling stops it. */
public class CommandEvent extends net.neoforged.bus.api.Event implements ICancellableEvent {
    private final ParseResults<CommandSourceStack> parseResults;

    public CommandEvent(ParseResults<CommandSourceStack> parseResults) {
        this.parseResults = parseResults;
    }

    public ParseResults<CommandSourceStack> getParseResults() {
        return parseResults;
    }
}

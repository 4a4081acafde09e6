// Stand-in for Minecraft (net.minecraft.commands.arguments.EntityArgument): holds only what this mod calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;

    private EntityArgument(boolean single) { this.single = single; }

    public static EntityArgument player() { return new EntityArgument(true); }
    public static EntityArgument players() { return new EntityArgument(false); }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> c, String name) throws CommandSyntaxException {
        return c.getArgument(name, EntitySelector.class).findSinglePlayer(c.getSource());
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> c, String name) throws CommandSyntaxException {
        List<ServerPlayer> l = c.getArgument(name, EntitySelector.class).findPlayers(c.getSource());
        if (l.isEmpty()) throw CommandSyntaxException.of("No player was found");
        return l;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead() || "spar".indexOf(reader.peek()) < 0) {
                reader.setCursor(start);
                throw CommandSyntaxException.at(reader, "Unknown selector type");
            }
            text = "@" + reader.read();
        } else {
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            text = reader.getString().substring(start, reader.getCursor());
            if (text.isEmpty()) throw CommandSyntaxException.at(reader, "Invalid name or UUID");
        }
        if (single && (text.equals("@a"))) {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "Only one player is allowed, but the provided selector allows more than one");
        }
        return new EntitySelector(text, single);
    }
}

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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;
    private final boolean playersOnly;

    private EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument player() { return new EntityArgument(true, true); }
    public static EntityArgument players() { return new EntityArgument(false, true); }
    public static EntityArgument entities() { return new EntityArgument(false, false); }

    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> c, String name) throws CommandSyntaxException {
        List<Entity> l = c.getArgument(name, EntitySelector.class).findEntities(c.getSource());
        if (l.isEmpty()) throw CommandSyntaxException.of("No entity was found");
        return l;
    }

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
            if (!reader.canRead() || "spare".indexOf(reader.peek()) < 0) {
                reader.setCursor(start);
                throw CommandSyntaxException.at(reader, "Unknown selector type");
            }
            text = "@" + reader.read();
        } else {
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            text = reader.getString().substring(start, reader.getCursor());
            if (text.isEmpty()) throw CommandSyntaxException.at(reader, "Invalid name or UUID");
        }
        // @e is refused whatever its options, since this check runs before any [...] is read;
        // Minecraft accepts @e[type=player] for players.
        if (playersOnly && text.equals("@e")) {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "Only players may be affected by this command, but the provided selector includes entities");
        }
        // Only @a counts as many here; Minecraft refuses any selector whose limit is above one, so
        // @a[limit=1] passes there.
        if (single && (text.equals("@a"))) {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "Only one player is allowed, but the provided selector allows more than one");
        }
        if (text.startsWith("@") && reader.canRead() && reader.peek() == '[') return options(reader, text);
        return new EntitySelector(text, single);
    }

    /** Reads a selector's [type=&lt;id&gt;,distance=&lt;range&gt;] (a range as "..16", "2..16", "2.." or "5"). */
    private EntitySelector options(StringReader reader, String text) throws CommandSyntaxException {
        ResourceLocation type = null;
        double min = 0, max = Double.MAX_VALUE;
        reader.skip();
        while (reader.canRead() && reader.peek() != ']') {
            int at = reader.getCursor();
            String key = reader.readUnquotedString();
            reader.expect('=');
            int from = reader.getCursor();
            while (reader.canRead() && reader.peek() != ',' && reader.peek() != ']') reader.skip();
            String value = reader.getString().substring(from, reader.getCursor());
            // Only type and distance are known here; options such as limit, sort or tag fail as
            // unknown, and type takes no ! or # form, unlike Minecraft.
            if (key.equals("type")) {
                type = ResourceLocation.tryParse(value);
                if (type == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(type)) {
                    reader.setCursor(from);
                    throw CommandSyntaxException.at(reader, "Invalid or unknown entity type '" + value + "'");
                }
            } else if (key.equals("distance")) {
                int dots = value.indexOf("..");
                try {
                    // Negative bounds are kept here, where Minecraft rejects a negative distance.
                    min = dots == 0 ? 0 : Double.parseDouble(dots < 0 ? value : value.substring(0, dots));
                    max = dots < 0 ? min : dots + 2 == value.length() ? Double.MAX_VALUE : Double.parseDouble(value.substring(dots + 2));
                } catch (NumberFormatException e) {
                    reader.setCursor(from);
                    throw CommandSyntaxException.at(reader, "Invalid range '" + value + "'");
                }
            } else {
                reader.setCursor(at);
                throw CommandSyntaxException.at(reader, "Unknown option '" + key + "'");
            }
            if (reader.canRead() && reader.peek() == ',') reader.skip();
        }
        reader.expect(']');
        return new EntitySelector(text, single, type, min, max);
    }
}

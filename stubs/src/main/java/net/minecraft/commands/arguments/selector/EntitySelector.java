// Stand-in for Minecraft (net.minecraft.commands.arguments.selector.EntitySelector): a parsed target (players, or entities with their filters).
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** A player name, a UUID, or one of @s @p @a @r @e, with its type= and distance= filters. */
public class EntitySelector {
    private final String text;
    private final boolean single;
    private final ResourceLocation type;
    private final double minDistance;
    private final double maxDistance;

    public EntitySelector(String text, boolean single) {
        this(text, single, null, 0, Double.MAX_VALUE);
    }

    /** A selector with its filters: the entity type (null: any) and the distance range from the source. */
    public EntitySelector(String text, boolean single, ResourceLocation type, double minDistance, double maxDistance) {
        this.text = text;
        this.single = single;
        this.type = type;
        this.minDistance = minDistance;
        this.maxDistance = maxDistance;
    }

    /** The entities selected: @s the source's own, @e every living one (in the source's level when a distance is set), else players; then the filters. */
    public List<Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        List<Entity> out = new ArrayList<>();
        if (text.equals("@s")) {
            if (source.getEntity() != null) out.add(source.getEntity());
        } else if (text.equals("@e")) {
            // Only a finite upper bound keeps @e to the source's level, so a range such as 2..
            // searches every level; Minecraft keeps any distance option to the source's level.
            for (ServerLevel level : maxDistance < Double.MAX_VALUE ? List.of(source.getLevel()) : source.getServer().getAllLevels()) {
                for (Entity e : level.getAllEntities()) if (e.isAlive()) out.add(e);
            }
        } else {
            out.addAll(findPlayers(source));
        }
        out.removeIf(e -> !matches(e, source));
        return out;
    }

    private boolean matches(Entity e, CommandSourceStack source) {
        double d = e.position().distanceTo(source.getPosition());
        return (type == null || type.equals(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()))) && d >= minDistance && d <= maxDistance;
    }

    public String getText() { return text; }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        // Players come from every level even when a distance is set, unlike Minecraft, which
        // limits a distance-filtered selector to the source's level.
        List<ServerPlayer> all = new ArrayList<>(source.getServer().getPlayerList().getPlayers());
        List<ServerPlayer> out = new ArrayList<>();
        switch (text) {
            case "@s" -> { if (source.getPlayer() != null) out.add(source.getPlayer()); }
            case "@a" -> out.addAll(all);
            case "@r" -> { if (!all.isEmpty()) out.add(all.get(new java.util.Random().nextInt(all.size()))); }
            case "@p" -> {
                ServerPlayer best = null;
                double bestD = Double.MAX_VALUE;
                for (ServerPlayer p : all) {
                    double d = p.position().distanceToSqr(source.getPosition());
                    if (d < bestD) { bestD = d; best = p; }
                }
                if (best != null) out.add(best);
            }
            default -> {
                ServerPlayer p = source.getServer().getPlayerList().getPlayerByName(text);
                if (p == null && text.length() == 36) {
                    try {
                        p = source.getServer().getPlayerList().getPlayer(UUID.fromString(text));
                    } catch (IllegalArgumentException ignored) {
                        // Not a UUID: no player.
                    }
                }
                if (p != null) out.add(p);
            }
        }
        out.removeIf(p -> !matches(p, source));
        return out;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> l = findPlayers(source);
        if (l.isEmpty()) throw CommandSyntaxException.of("No player was found");
        if (l.size() > 1) throw CommandSyntaxException.of("Only one player is allowed, but the provided selector allows more than one");
        return l.get(0);
    }

    public boolean isSingle() { return single; }
}

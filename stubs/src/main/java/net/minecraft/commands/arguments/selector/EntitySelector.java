// Stand-in for Minecraft (net.minecraft.commands.arguments.selector.EntitySelector): a parsed player target.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** A player name, a UUID, or one of @s @p @a @r. */
public class EntitySelector {
    private final String text;
    private final boolean single;

    public EntitySelector(String text, boolean single) {
        this.text = text;
        this.single = single;
    }

    public String getText() { return text; }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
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

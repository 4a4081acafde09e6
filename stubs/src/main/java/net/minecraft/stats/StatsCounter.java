// Stand-in for Minecraft (net.minecraft.stats.StatsCounter): a player's statistic values.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.player.Player;

/**
 * Keeps each statistic's value in a map; unset statistics read 0, and increments stop at
 * Integer.MAX_VALUE.
 */
public class StatsCounter {
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    public void increment(Player player, Stat<?> stat, int amount) {
        setValue(player, stat, (int) Math.min((long) getValue(stat) + amount, Integer.MAX_VALUE));
    }

    public void setValue(Player player, Stat<?> stat, int value) { values.put(stat, value); }

    public int getValue(Stat<?> stat) { return values.getOrDefault(stat, 0); }
}

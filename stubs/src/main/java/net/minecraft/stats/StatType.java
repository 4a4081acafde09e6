// Stand-in for Minecraft (net.minecraft.stats.StatType): a family of statistics, one per value.
package net.minecraft.stats;

import java.util.IdentityHashMap;
import java.util.Map;

public class StatType<T> {
    private final String name;
    private final Map<T, Stat<T>> stats = new IdentityHashMap<>();

    StatType(String name) { this.name = name; }

    /** The statistic of this type for the value (always the same object for the same value). */
    public Stat<T> get(T value) { return stats.computeIfAbsent(value, v -> new Stat<>(this, v)); }

    public boolean contains(T value) { return stats.containsKey(value); }

    @Override
    public String toString() { return name; }
}

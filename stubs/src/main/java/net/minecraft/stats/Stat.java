// Stand-in for Minecraft (net.minecraft.stats.Stat): one counted statistic (a type and a value).
package net.minecraft.stats;

public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public StatType<T> getType() { return type; }
    public T getValue() { return value; }

    @Override
    public String toString() { return "Stat{type=" + type + ", value=" + value + "}"; }
}

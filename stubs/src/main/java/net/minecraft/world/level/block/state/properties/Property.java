// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.Property): holds only what this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

/** A named block state property with its value class and possible values. */
public abstract class Property<T extends java.lang.Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    public abstract Collection<T> getPossibleValues();

    public abstract String getName(T value);

    /** The name of a value read back through a wildcard property (checked against the value class). */
    public String getName(Object value) {
        return getName(valueClass.cast(value));
    }

    public abstract Optional<T> getValue(String name);

    @Override
    public String toString() {
        return name;
    }
}

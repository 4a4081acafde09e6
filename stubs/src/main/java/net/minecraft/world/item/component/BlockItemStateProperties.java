// Stand-in for Minecraft (net.minecraft.world.item.component/BlockItemStateProperties): holds only what this mod calls.
package net.minecraft.world.item.component;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

public record BlockItemStateProperties(Map<String, String> properties) {
    public static final BlockItemStateProperties EMPTY = new BlockItemStateProperties(Map.of());

    public <T extends Comparable<T>> BlockItemStateProperties with(Property<T> property, T value) {
        Map<String, String> m = new LinkedHashMap<>(properties);
        // Minecraft writes the property's own name for the value; this stub uses String.valueOf.
        m.put(property.getName(), String.valueOf(value));
        return new BlockItemStateProperties(Map.copyOf(m));
    }

    public boolean isEmpty() { return properties.isEmpty(); }
}

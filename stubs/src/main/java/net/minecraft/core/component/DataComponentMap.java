// Stand-in for Minecraft (net.minecraft.core.component.DataComponentMap): holds only what this mod calls
// (the type of Item.components()).
package net.minecraft.core.component;

public interface DataComponentMap {
    <T> T get(DataComponentType<? extends T> type);

    default boolean has(DataComponentType<?> type) { return get(type) != null; }
}

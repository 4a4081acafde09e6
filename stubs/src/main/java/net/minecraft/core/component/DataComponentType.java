// Stand-in for Minecraft (net.minecraft.core.component.DataComponentType): holds only what this mod calls.
package net.minecraft.core.component;

public class DataComponentType<T> {
}

// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.Property): holds only what this mod calls.
package net.minecraft.world.level.block.state.properties;

public class Property<T extends java.lang.Comparable<T>> {
}

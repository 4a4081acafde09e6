// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.EnumProperty): holds only what this mod calls.
package net.minecraft.world.level.block.state.properties;

public class EnumProperty<T extends java.lang.Enum<T> & net.minecraft.util.StringRepresentable> extends net.minecraft.world.level.block.state.properties.Property<T> {
}

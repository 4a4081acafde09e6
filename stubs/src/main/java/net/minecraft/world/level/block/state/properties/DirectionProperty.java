// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.DirectionProperty): holds only what this mod calls.
package net.minecraft.world.level.block.state.properties;

public class DirectionProperty extends net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> {
}

// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.IntegerProperty): holds only what this mod calls.
package net.minecraft.world.level.block.state.properties;

public class IntegerProperty extends net.minecraft.world.level.block.state.properties.Property<Integer> {
}

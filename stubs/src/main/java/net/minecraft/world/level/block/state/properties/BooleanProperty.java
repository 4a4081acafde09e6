// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.BooleanProperty): holds only what this mod calls.
package net.minecraft.world.level.block.state.properties;

public class BooleanProperty extends net.minecraft.world.level.block.state.properties.Property<Boolean> {
}

// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.DoubleBlockHalf): holds only what this mod calls.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf implements net.minecraft.util.StringRepresentable {
    ;
}

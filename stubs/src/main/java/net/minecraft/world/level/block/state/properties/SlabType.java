// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.SlabType): holds only what this mod calls.
package net.minecraft.world.level.block.state.properties;

public enum SlabType implements net.minecraft.util.StringRepresentable {
    ;
}

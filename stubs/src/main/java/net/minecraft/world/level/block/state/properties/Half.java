// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.Half): holds only what this mod calls.
package net.minecraft.world.level.block.state.properties;

public enum Half implements net.minecraft.util.StringRepresentable {
    ;
}

// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.RailShape): holds only what this mod calls.
package net.minecraft.world.level.block.state.properties;

public enum RailShape implements net.minecraft.util.StringRepresentable {
    ;
}

// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.DoorHingeSide): holds only what this mod calls.
package net.minecraft.world.level.block.state.properties;

public enum DoorHingeSide implements net.minecraft.util.StringRepresentable {
    ;
}

// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.AttachFace): holds only what this mod calls.
package net.minecraft.world.level.block.state.properties;

public enum AttachFace implements net.minecraft.util.StringRepresentable {
    ;
}

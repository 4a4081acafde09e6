// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.NoteBlockInstrument): holds only what this mod calls.
package net.minecraft.world.level.block.state.properties;

public enum NoteBlockInstrument implements net.minecraft.util.StringRepresentable {
    ;
}

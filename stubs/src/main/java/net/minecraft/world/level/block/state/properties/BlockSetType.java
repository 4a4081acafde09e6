// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.BlockSetType): holds only what this mod calls.
package net.minecraft.world.level.block.state.properties;

public class BlockSetType {
}

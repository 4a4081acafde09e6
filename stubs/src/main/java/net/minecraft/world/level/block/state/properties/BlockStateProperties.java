// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.BlockStateProperties): holds only what this mod calls.
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
}

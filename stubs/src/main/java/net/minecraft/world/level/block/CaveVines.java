// Stand-in for Minecraft (net.minecraft.world.level.block.CaveVines): holds only what this mod calls.
package net.minecraft.world.level.block;

public interface CaveVines {
    net.minecraft.world.level.block.state.properties.BooleanProperty BERRIES = net.minecraft.world.level.block.state.properties.BlockStateProperties.BERRIES;
}

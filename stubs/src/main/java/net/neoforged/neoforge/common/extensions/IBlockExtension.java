// Stand-in for NeoForge (net.neoforged.neoforge.common.extensions.IBlockExtension): holds only what this mod calls.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

public interface IBlockExtension {
    /** How the block looks from the given side; itself unless a block says otherwise. */
    default BlockState getAppearance(BlockState state, BlockAndTintGetter level, BlockPos pos, Direction side,
                                     BlockState queryState, BlockPos queryPos) {
        return state;
    }
}

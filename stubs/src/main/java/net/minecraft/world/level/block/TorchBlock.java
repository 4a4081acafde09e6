// Stand-in for Minecraft (net.minecraft.world.level.block.TorchBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class TorchBlock extends Block {
    public static final MapCodec<TorchBlock> CODEC = simpleCodec(TorchBlock::new);

    /**
     * Minecraft's TorchBlock constructor also takes a flame particle type; this one takes
     * properties only.
     */
    public TorchBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends TorchBlock> codec() {
        return CODEC;
    }
}

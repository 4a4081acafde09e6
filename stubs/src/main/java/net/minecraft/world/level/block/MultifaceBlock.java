// Stand-in for Minecraft (net.minecraft.world.level.block.MultifaceBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public abstract class MultifaceBlock extends Block {
    /**
     * Adds no face properties to the state, unlike Minecraft, which adds one per supported face.
     */
    public MultifaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static BooleanProperty getFaceProperty(Direction face) {
        return PipeBlock.PROPERTY_BY_DIRECTION.get(face);
    }

    @Override
    protected abstract MapCodec<? extends MultifaceBlock> codec();
}

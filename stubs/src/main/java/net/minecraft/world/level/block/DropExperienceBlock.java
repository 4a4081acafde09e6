// Stand-in for Minecraft (net.minecraft.world.level.block.DropExperienceBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class DropExperienceBlock extends Block {
    private final net.minecraft.util.valueproviders.IntProvider xpRange;

    /**
     * Drops no experience on break, unlike Minecraft, which drops a sample of xpRange without Silk
     * Touch.
     */
    public DropExperienceBlock(net.minecraft.util.valueproviders.IntProvider xpRange, BlockBehaviour.Properties properties) {
        super(properties);
        this.xpRange = xpRange;
    }

    @Override
    protected MapCodec<? extends DropExperienceBlock> codec() {
        return simpleCodec(p -> new DropExperienceBlock(xpRange, p));
    }
}

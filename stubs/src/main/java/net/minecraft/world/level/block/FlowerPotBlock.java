// Stand-in for Minecraft (net.minecraft.world.level.block.FlowerPotBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class FlowerPotBlock extends Block {
    private final Block potted;

    public FlowerPotBlock(Block potted, BlockBehaviour.Properties properties) {
        super(properties);
        // Fills no content-to-pot map, unlike Minecraft, which registers each pot so using it with
        // its plant swaps blocks.
        this.potted = potted;
    }

    @Override
    protected MapCodec<? extends FlowerPotBlock> codec() {
        return simpleCodec(p -> new FlowerPotBlock(potted, p));
    }

    public Block getPotted() {
        return potted;
    }
}

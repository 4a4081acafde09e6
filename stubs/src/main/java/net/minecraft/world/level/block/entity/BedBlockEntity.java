// Stand-in for Minecraft (net.minecraft.world.level.block.entity.BedBlockEntity): holds only what this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;

public class BedBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    private final DyeColor color;

    public BedBlockEntity(BlockPos pos, BlockState state) {
        // Always red in this stub; the game takes the colour from the bed block.
        this(pos, state, DyeColor.RED);
    }

    public BedBlockEntity(BlockPos pos, BlockState state, DyeColor color) {
        super(BlockEntityType.BED, pos, state);
        this.color = color;
    }

    public DyeColor getColor() {
        return color;
    }
}

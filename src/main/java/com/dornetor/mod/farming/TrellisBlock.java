/*
 * The wooden trellis a vine climbs. A vine seed is planted on a trellis standing on tilled soil
 * (or on a trellis above a vine, up to three high), which turns the trellis into the vine's crop
 * block; when the vine dies or is broken, ElvaniaCropBlock puts this block's default state back.
 * The trellis itself has no state and no behaviour beyond its lattice shape.
 */
package com.dornetor.mod.farming;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Treille : support de vigne (cf. CropSeedsItem, ElvaniaCropBlock). */
public class TrellisBlock extends Block {

    /** Le treillis : 14 px de large, toute la hauteur du bloc. */
    private static final VoxelShape SHAPE = Block.box(1, 0, 1, 15, 16, 15);

    public TrellisBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return SHAPE; }
}

/*
 * Block entity shared by the bow and cannon blocks; it declares no fields and only binds its
 * position and state to the SHIP_CLOTH_BE type.
 */
package com.dornetor.mod.ship;

import com.dornetor.mod.FoxBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Entité de bloc commune aux blocs de navire (proue, canon). */
public class ShipClothBlockEntity extends BlockEntity {
    public ShipClothBlockEntity(BlockPos pos, BlockState state) {
        super(FoxBlocks.SHIP_CLOTH_BE.get(), pos, state);
    }
}

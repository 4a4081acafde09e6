/*
 * The Cubee altar block. A right click on the server hands the player to SurvieCubees.openAltar,
 * which remembers this altar for the player and opens the altar screen on the client; the actions
 * sent back from that screen are accepted only while the player stays near this block.
 */
package com.dornetor.mod.cubees;

import com.dornetor.mod.server.survie.SurvieCubees;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Autel des Cubees : clic droit = équiper, inscrire, améliorer ou rappeler ses Cubees.
 */
public class CubeeAltarBlock extends Block {

    public CubeeAltarBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && player instanceof ServerPlayer sp) SurvieCubees.openAltar(sp, pos);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}

/*
 * The upgrade altar block. It holds nothing itself: a right click opens an UpgradeAltarMenu bound
 * to this position, whose three slots (piece, stone, essence) live in the menu and go back to the
 * player when it closes. The block position is written to the open packet, which the client menu
 * reads, and the menu stays valid only while this block is still an upgrade altar within reach.
 */
package com.dornetor.mod.upgrade;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Autel d'amélioration : clic droit = ouvrir le menu (pièce + pierre + essence).
 */
public class UpgradeAltarBlock extends Block {

    public UpgradeAltarBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            sp.openMenu(new SimpleMenuProvider(
                            (id, inv, p) -> new UpgradeAltarMenu(id, inv, pos, ContainerLevelAccess.create(level, pos)),
                            Component.literal("Autel d'amélioration")),
                    buf -> buf.writeBlockPos(pos));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}

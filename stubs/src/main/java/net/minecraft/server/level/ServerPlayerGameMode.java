// Stand-in for Minecraft (net.minecraft.server.level.ServerPlayerGameMode): holds only what this mod calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock;

/** How a server player acts on the world: its game mode and block breaking. */
public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return player.getGameMode();
    }

    /**
     * Breaks the block as the player would: the break event first, then the block's own removal
     * (onDestroyedByPlayer, which runs playerWillDestroy), then its drops unless creative.
     */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        var event = new net.neoforged.neoforge.event.level.BlockEvent.BreakEvent(level, pos, state, player);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event).isCanceled()) return false;
        net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(pos);
        boolean removed = state.getBlock().onDestroyedByPlayer(state, level, pos, player, !player.isCreative(), level.getFluidState(pos));
        if (removed && !player.isCreative()) state.getBlock().playerDestroy(level, player, pos, state, be, player.getMainHandItem().copy());
        return removed;
    }

    /**
     * A left-click held on the block until it breaks, as the client reports it: LeftClickBlock START
     * then STOP (either may cancel), then the break.
     */
    public boolean handleBlockBreakAction(BlockPos pos) {
        for (var action : java.util.List.of(LeftClickBlock.Action.START, LeftClickBlock.Action.STOP)) {
            if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new LeftClickBlock(player, player.level(), pos, action, player.getMainHandItem())).isCanceled()) return false;
        }
        return destroyBlock(pos);
    }

    /**
     * The player right-clicks a block with what it holds in that hand: RightClickBlock may cancel,
     * then the block's use with the item, the block's own use, and last the item's use on it.
     */
    public net.minecraft.world.InteractionResult useItemOn(net.minecraft.world.item.ItemStack stack,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        net.minecraft.world.level.Level level = player.level();
        BlockPos pos = hit.getBlockPos();
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock(player, level, hand, pos, stack));
        if (event.isCanceled()) return event.getCancellationResult();
        return useOn(player, level, stack, hand, hit);
    }

    /** After RightClickBlock, on either side: the block's use with the item, the block's own use, and last the item's use on it. */
    public static net.minecraft.world.InteractionResult useOn(net.minecraft.world.entity.player.Player player,
            net.minecraft.world.level.Level level, net.minecraft.world.item.ItemStack stack,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(hit.getBlockPos());
        if (!stack.isEmpty()) {
            net.minecraft.world.ItemInteractionResult withItem = state.useItemOn(stack, level, player, hand, hit);
            if (withItem.consumesAction()) return withItem.result();
            if (withItem != net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
                return stack.getItem().useOn(new net.minecraft.world.item.context.UseOnContext(player, hand, hit));
            }
        }
        // The block's own use answers the main hand only.
        if (hand == net.minecraft.world.InteractionHand.MAIN_HAND) {
            net.minecraft.world.InteractionResult own = state.useWithoutItem(level, player, hit);
            if (own.consumesAction() || stack.isEmpty()) return own;
        }
        if (stack.isEmpty()) return net.minecraft.world.InteractionResult.PASS;
        return stack.getItem().useOn(new net.minecraft.world.item.context.UseOnContext(player, hand, hit));
    }

    /**
     * The player right-clicks with what it holds, aiming at no block: RightClickItem may cancel,
     * then the item's use, whose resulting stack goes back in that hand.
     */
    public net.minecraft.world.InteractionResult useItem(ServerPlayer player, net.minecraft.world.level.Level level,
            net.minecraft.world.item.ItemStack stack, net.minecraft.world.InteractionHand hand) {
        if (player.getCooldowns().isOnCooldown(stack.getItem())) return net.minecraft.world.InteractionResult.PASS;
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickItem(player, level, hand, stack));
        if (event.isCanceled()) return event.getCancellationResult();
        var result = stack.getItem().use(level, player, hand);
        if (result.getObject() != stack) player.setItemInHand(hand, result.getObject());
        return result.getResult();
    }
}

/*
 * Item for the guirlande block that splits right-click use in two: when GarlandKnot.isPost accepts
 * the clicked block, the click goes to GarlandKnot on the server and no block is placed. Anywhere
 * else it places its block like any BlockItem. Its glint and tooltip both follow
 * GarlandKnot.pending for the stack.
 */
package com.dornetor.mod.noel;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * L'objet guirlande. Sur une barrière : la trace vers une deuxième barrière.
 * Ailleurs : posée comme un bloc, à plat sur le mur.
 */
public class GuirlandeItem extends BlockItem {

	public GuirlandeItem(Block block, Properties props) {
		super(block, props);
	}

	@Override
	public InteractionResult useOn(UseOnContext ctx) {
		Level level = ctx.getLevel();
		// A use with no player skips the post branch and falls through to normal block placement.
		if (ctx.getPlayer() != null && GarlandKnot.isPost(level.getBlockState(ctx.getClickedPos()))) {
			// Le nœud se gère côté serveur uniquement.
			if (level instanceof ServerLevel serverLevel
					&& ctx.getPlayer() instanceof ServerPlayer player) {
				// Only the server runs GarlandKnot.click, and it needs the held stack as well as
				// the clicked position.
				GarlandKnot.click(serverLevel, player, ctx.getItemInHand(), ctx.getClickedPos());
			}
			// Both sides report success, so the client does not go on to place the block against
			// the post.
			return InteractionResult.sidedSuccess(level.isClientSide);
		}
		return super.useOn(ctx);
	}

	@Override
	public boolean isFoil(ItemStack stack) {
		// Brille quand une trace attend la deuxième barrière.
		return GarlandKnot.pending(stack);
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
		if (GarlandKnot.pending(stack)) {
			// The gold line appears only while pending holds; the two grey hints are always added
			// after it.
			tip.add(Component.literal("Accroch\u00e9e : clique sur la deuxi\u00e8me barri\u00e8re")
					.withStyle(ChatFormatting.GOLD));
		}
		tip.add(Component.literal("Sur une barri\u00e8re, puis une autre : guirlande tendue")
				.withStyle(ChatFormatting.GRAY));
		tip.add(Component.literal("Sur un mur : pos\u00e9e \u00e0 plat")
				.withStyle(ChatFormatting.GRAY));
	}
}

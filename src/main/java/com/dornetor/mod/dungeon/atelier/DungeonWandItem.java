/*
 * Item whose click on a block is passed to Atelier.use on the server only. Its name and first
 * tooltip line come from Atelier.mode of the stack, so they follow the current mode. It always
 * shows the enchantment glint.
 */
package com.dornetor.mod.dungeon.atelier;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;

/** Le bâton des donjons : le clic sur un bloc passe à l'atelier, selon
 *  le mode du bâton. Toujours brillant. */
public class DungeonWandItem extends Item {

    public DungeonWandItem(Item.Properties p) {
        super(p);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // The client reports success without acting, so the use registers there while the server
        // does the work.
        if (ctx.getLevel().isClientSide) return InteractionResult.SUCCESS;
        // Only a ServerPlayer triggers Atelier.use; the result is SUCCESS either way.
        if (ctx.getPlayer() instanceof ServerPlayer sp) Atelier.use(sp, ctx);
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean isFoil(ItemStack st) {
        return true;
    }

    @Override
    public Component getName(ItemStack st) {
        // Built from the stack each time it is asked for, so the name follows mode changes.
        return Component.literal("Bâton des donjons · " + Atelier.label(Atelier.mode(st)));
    }

    @Override
    public void appendHoverText(ItemStack st, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.literal(Atelier.help(Atelier.mode(st))).withStyle(ChatFormatting.GRAY));
        // A fixed second line shows how to switch to the next mode.
        tip.add(Component.literal("Maj + clic gauche : mode suivant").withStyle(ChatFormatting.DARK_GRAY));
    }
}

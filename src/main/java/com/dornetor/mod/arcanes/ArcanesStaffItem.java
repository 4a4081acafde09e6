/*
 * The staff of the arcanes. A right-click hands everything to Arcanes.use on the server: sneaking
 * cycles the selected arcane there, otherwise the selected one is cast if its cooldown allows. The
 * client only reports success, so the hand swings while the server decides. The client HUD and
 * WeaponSlot recognise the staff by this class.
 */
package com.dornetor.mod.arcanes;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Bâton des arcanes : chaque usage passe par {@link Arcanes#use}. */
public class ArcanesStaffItem extends Item {

    public ArcanesStaffItem(Properties props) {
        super(props.stacksTo(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Selection, cooldowns and casts all live server-side in Arcanes.
        if (level.isClientSide) return InteractionResultHolder.success(stack);
        if (player instanceof ServerPlayer sp) Arcanes.use(sp);
        return InteractionResultHolder.consume(stack);
    }
}

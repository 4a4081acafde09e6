/*
 * The bailing bucket, in two items: the empty one and the full one, told apart by the public full
 * flag that the client gestures read. A right-click into the air (toward the sea) goes to
 * ShipBailing.use on the server, which scoops or throws and swaps the item; clicks on ship blocks
 * reach ShipBailing through ShipEntity instead. The client only reports success, so the hand
 * swing starts the dip or throw gesture.
 */
package com.dornetor.mod.ship;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Seau de vidage : vide (puise l'eau de cale) ou plein (se lance par-dessus bord). */
public class BailingBucketItem extends Item {

    /** true pour le seau plein. */
    public final boolean full;

    public BailingBucketItem(Properties props, boolean full) {
        super(props.stacksTo(1));
        this.full = full;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Both buckets share one cooldown, set by ShipBailing.
        if (player.getCooldowns().isOnCooldown(this)) return InteractionResultHolder.fail(stack);
        if (level.isClientSide) return InteractionResultHolder.success(stack);
        if (player instanceof ServerPlayer sp) ShipBailing.use(sp, hand);
        // ShipBailing may have swapped the bucket in hand, so the current stack is returned.
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }
}

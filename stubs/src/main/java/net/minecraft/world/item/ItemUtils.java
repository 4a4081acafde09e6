// Stand-in for Minecraft (net.minecraft.world.item.ItemUtils): holds only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ItemUtils {
    public static InteractionResultHolder<ItemStack> startUsingInstantly(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }

    /** Takes one of the used stack and gives the result: in place when it was the last one, else to the inventory. */
    public static ItemStack createFilledResult(ItemStack used, Player player, ItemStack result) {
        if (player.getAbilities().instabuild) {
            if (!player.getInventory().contains(result)) player.getInventory().add(result);
            return used;
        }
        used.consume(1, player);
        if (used.isEmpty()) return result;
        if (!player.getInventory().add(result)) player.drop(result, false);
        return used;
    }
}

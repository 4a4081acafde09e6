/*
 * An upgrade stone item that shows its tier step in the tooltip. A static reward roll first
 * decides from the player tier whether a stone drops, then picks which stone.
 */
package com.dornetor.mod.cubees;

import com.dornetor.mod.FoxItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Stone that moves a Cubee from tier {@code targetTier - 1} to {@code targetTier}. */
public class CubeeStoneItem extends Item {
    /**
     * Tier a Cubee reaches with this stone; the tooltip also requires the player to be at this
     * tier.
     */
    public final int targetTier;

    public CubeeStoneItem(int targetTier, Properties props) {
        super(props);
        this.targetTier = targetTier;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("Fait passer un Cubee du tier " + (targetTier - 1) + " au tier " + targetTier).withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.literal("Il faut être toi-même au tier " + targetTier).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Clic droit sur ton Cubee pour l'utiliser").withStyle(ChatFormatting.DARK_GRAY));
    }

    /** Chance of a stone drop, indexed by player tier - 1. */
    private static final double[] CHANCE = {0.1, 0.5, 1.0, 1.0, 1.0};

    /** Share of each stone of {@code FoxItems.CUBEE_STONES}, indexed by player tier - 1. */
    private static final double[][] RARITY = {
            {1.0, 0.0, 0.0, 0.0},
            {1.0, 0.0, 0.0, 0.0},
            {0.7, 0.3, 0.0, 0.0},
            {0.6, 0.3, 0.1, 0.0},
            {0.59, 0.3, 0.1, 0.01},
    };

    /** One roll of the reward table for the given player tier. Returns {@link ItemStack#EMPTY} on a miss. */
    public static ItemStack cubossReward(int bearerTier, RandomSource rnd) {
        int t = Math.max(1, Math.min(5, bearerTier)) - 1;
        // Drop chance by tier is 10 % and then 50 %, and from tier 3 on a drop is certain, because
        // nextDouble() is always below 1.0.
        if (rnd.nextDouble() >= CHANCE[t]) return ItemStack.EMPTY;
        double r = rnd.nextDouble();
        double acc = 0;
        // Cumulative pick: at tier 4 the bounds are 0.6, 0.9 and 1.0, so r = 0.75 gives stone 1.
        // CUBEE_STONES needs at least four entries.
        for (int i = 0; i < 4; i++) {
            acc += RARITY[t][i];
            if (r < acc) return new ItemStack(FoxItems.CUBEE_STONES.get(i).get());
        }
        // Reached only when r is not below the summed shares, e.g. when rounding leaves the sum
        // just under 1; the first stone is then given.
        return new ItemStack(FoxItems.CUBEE_STONES.get(0).get());
    }
}

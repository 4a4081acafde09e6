/*
 * Plain item for monster essence; its only behavior is a fixed three-line tooltip saying where it
 * drops and where it is used.
 */
package com.dornetor.mod.upgrade;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Essence de monstre : tombe des monstres, sert à l'amélioration de rareté à l'autel. */
public class MonsterEssenceItem extends Item {
    public MonsterEssenceItem(Properties props) {
        super(props);
    }

    /**
     * Ignores stack and flag, so every essence stack shows the same gray and gold lines whatever
     * its count.
     */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> out, TooltipFlag flag) {
        out.add(Component.literal("Tombe des monstres (élites et boss : davantage)").withStyle(ChatFormatting.GRAY));
        out.add(Component.literal("À l'autel d'amélioration, avec une pierre").withStyle(ChatFormatting.GOLD));
        out.add(Component.literal("d'amélioration Zrikons").withStyle(ChatFormatting.GOLD));
    }
}

/*
 * Item subclass for a key whose added behaviour is a three-line tooltip. The style string is fixed
 * at construction and inserted into the first line.
 */
package com.dornetor.mod.cubees;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class CubikKeyItem extends Item {

    /** Style affiche dans l'infobulle. */
    public final String style;

    /**
     * The style is stored as given; a null style would print "null".
     */
    public CubikKeyItem(String style, Properties props) {
        super(props);
        this.style = style;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        // Appended after any lines already present, in display order: gold, then gray, then dark
        // gray.
        lines.add(Component.literal("Ouvre un Cubik en " + style).withStyle(ChatFormatting.GOLD));
        lines.add(Component.literal("Clic droit sur la machine : un Cubee au hasard")
                .withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("La clé disparaît à l'ouverture").withStyle(ChatFormatting.DARK_GRAY));
    }
}

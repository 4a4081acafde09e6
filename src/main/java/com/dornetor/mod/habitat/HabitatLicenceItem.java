/*
 * An item that turns a right-click on a block into habitat placement for one fixed design, and
 * shows that design's label and colour in its name. Placement runs only for a ServerPlayer, which
 * receives the held stack, clicked position and face. The client side only reports the interaction
 * result.
 */
package com.dornetor.mod.habitat;

import com.dornetor.mod.entity.HabitatEntity;
import com.dornetor.mod.server.survie.SurvieHabitats;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Licence d'habitat. Clic droit sur un bloc : délègue à
 * {@link SurvieHabitats#place} la construction de l'habitat 3×3 et la
 * consommation de la licence.
 */
public class HabitatLicenceItem extends Item {

    /**
     * Set once at construction and read by placement, name and colour, so each design needs its
     * own item instance.
     */
    private final HabitatEntity.Design design;

    public HabitatLicenceItem(HabitatEntity.Design design, Item.Properties props) {
        super(props);
        this.design = design;
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // Fails for a null player and for the client-side player, so placement runs only on the
        // server.
        if (ctx.getPlayer() instanceof net.minecraft.server.level.ServerPlayer p) {
            SurvieHabitats.place(p, ctx.getItemInHand(), design, ctx.getClickedPos(), ctx.getClickedFace());
        }
        // Returned whether or not place ran: SUCCESS on the client and CONSUME on the server.
        return InteractionResult.sidedSuccess(ctx.getLevel().isClientSide);
    }

    @Override
    public net.minecraft.network.chat.Component getName(ItemStack stack) {
        return net.minecraft.network.chat.Component.literal("Licence d'habitat — " + design.label)
                .withStyle(s -> s.withColor(design.color));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, java.util.List<net.minecraft.network.chat.Component> lines, TooltipFlag flag) {
        // The same three lines appear for every design and stack.
        lines.add(net.minecraft.network.chat.Component
                .literal("Clic droit sur le sol : construit l'habitat (3 × 3 blocs)")
                .withStyle(s -> s.withColor(0xC8C8C8)));
        lines.add(net.minecraft.network.chat.Component
                .literal("Loge jusqu'à 3 de tes Cubees")
                .withStyle(s -> s.withColor(0x8A8A8A)));
        lines.add(net.minecraft.network.chat.Component
                .literal("La licence est consommée")
                .withStyle(s -> s.withColor(0x8A8A8A)));
    }
}

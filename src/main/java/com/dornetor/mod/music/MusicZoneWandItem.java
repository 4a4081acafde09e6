/*
 * Defines an admin wand item whose behaviour depends on a mode string read from the stack through
 * AdminWand. Its display name and tooltip reflect the current mode. A right-click into empty air
 * by an operator on the client opens either the zone screen or the admin tab for that mode.
 * Placing points and cycling modes are not done in this class.
 */
package com.dornetor.mod.music;

import com.dornetor.mod.admin.AdminWand;
import com.dornetor.mod.client.admin.AdminWandClient;
import com.dornetor.mod.client.screen.MMOInventoryScreen;
import com.dornetor.mod.client.screen.MusicZoneScreen;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Bâton admin POLYVALENT. On clique DANS LE MONDE pour placer les points, puis on
 * ouvre l'écran de gestion des zones (MusicZoneScreen) ou l'onglet admin du mode
 * courant. Le mode se choisit en sneak + clic gauche.
 *
 *  - Clic droit au sol        : ajoute le point du mode courant
 *  - Sneak + clic droit au sol: retire le DERNIER point cliqué (annuler)
 *  - Clic droit dans le vide  : ouvre la gestion des zones ou l'onglet admin
 *  - Sneak + clic gauche      : fait défiler les modes
 */
public class MusicZoneWandItem extends Item {

    public MusicZoneWandItem(Properties props) { super(props); }

    @Override
    public Component getName(ItemStack stack) {
        // Derived from the stack each time, so the shown name follows the mode as soon as it
        // changes.
        return Component.literal("Bâton admin · " + AdminWand.label(AdminWand.mode(stack)));
    }

    /** Clic droit dans le vide (admin, sans sneak) : écran des zones pour les modes
     *  musique/protection, sinon onglet admin du mode courant. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack st = player.getItemInHand(hand);
        // Screens exist only on the client, so nothing opens server-side. It also needs permission
        // level 2, no sneaking and no targeted block, leaving block clicks to other handling.
        if (level.isClientSide && player.hasPermissions(2) && !player.isShiftKeyDown()
                && !AdminWandClient.lookingAtBlock()) {
            // "musique" and "protection" share the zone screen; any other mode string opens the
            // admin tab of that name.
            if (AdminWand.mode(st).equals("musique") || AdminWand.mode(st).equals("protection"))
                MusicZoneScreen.open();
            else MMOInventoryScreen.openAdminTab(AdminWand.mode(st));
        }
        // Reports success on the client and consume on the server whether or not a screen opened.
        return InteractionResultHolder.sidedSuccess(st, level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        // Only "parcelles" gets plot-specific hints; every other mode shows the generic point
        // hints.
        switch (AdminWand.mode(stack)) {
            case "parcelles" -> {
                tip.add(Component.literal("§7Clic droit au sol : coins de la parcelle (deux tronçons)"));
                tip.add(Component.literal("§7Maj + clic droit au sol : tronçon de départ (au bord)"));
                tip.add(Component.literal("§7Puis /parcelle creer <nom> (ou onglet Admin)"));
            }
            default -> {
                tip.add(Component.literal("§7Clic droit au sol : poser un point"));
                tip.add(Component.literal("§7Maj + clic droit au sol : retirer le dernier"));
                tip.add(Component.literal("§7Clic droit dans le vide : menu des zones"));
            }
        }
        // Added after the switch, so the mode-change hint appears in every mode.
        tip.add(Component.literal("§6Maj + clic gauche : changer de mode"));
    }
}

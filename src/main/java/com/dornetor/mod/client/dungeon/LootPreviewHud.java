/*
 * Shows a tooltip for a loot preview in the world. On every GUI frame it looks for an item display
 * entity named `butin` near the player's line of sight and draws that entity's item as a standard
 * tooltip beside the crosshair. The item stack is read through `ItemDisplayAccessor`.
 */
package com.dornetor.mod.client.dungeon;

import com.dornetor.mod.mixin.ItemDisplayAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Display;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Aperçu du butin : quand le joueur vise un affichage d'objet nommé
 * « butin », son ItemStack s'affiche en infobulle standard à côté du viseur.
 */
public final class LootPreviewHud {
    public static final String NAME = "butin";

    private LootPreviewHud() {
    }

    public static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn while another screen is open or the HUD is hidden.
        if (mc.level == null || mc.player == null || mc.options.hideGui || mc.screen != null) return;
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        Vec3 eye = mc.player.getEyePosition(pt);
        Vec3 look = mc.player.getViewVector(1f);
        // Le butin le plus proche de l'axe du regard (0,5 à 8 blocs, cône de 3,5°)
        Display.ItemDisplay best = null;
        // Starting at cos(3.5°) means a display is chosen only if its direction lies inside that
        // cone; a higher dot product means closer to the view axis.
        double bestDot = Math.cos(Math.toRadians(3.5));
        for (Display.ItemDisplay d : mc.level.getEntitiesOfClass(Display.ItemDisplay.class,
                new AABB(eye, eye).inflate(8))) {
            if (d.getCustomName() == null || !NAME.equals(d.getCustomName().getString())) continue;
            Vec3 to = d.position().subtract(eye);
            double dist = to.length();
            if (dist < 0.5 || dist > 8) continue;
            // Dividing by `dist` gives a unit vector, so the dot product with the unit view vector
            // is the cosine of the angle off the view axis.
            double dot = to.scale(1 / dist).dot(look);
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        if (best == null) return;
        ItemStack stack = ((ItemDisplayAccessor) best).dornetor$getItemStack();
        if (stack.isEmpty()) return;
        GuiGraphics g = event.getGuiGraphics();
        // The tooltip is anchored 12 pixels right of and 8 pixels above the screen centre.
        int x = g.guiWidth() / 2 + 12, y = g.guiHeight() / 2 - 8;
        g.renderTooltip(mc.font, stack, x, y);
    }
}

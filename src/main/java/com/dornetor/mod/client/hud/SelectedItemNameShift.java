/*
 * Moves the selected-item name and the action-bar message upward so they clear the mod's HUD. pre
 * pushes a translated pose just before either layer renders and sets pushed, and post pops it
 * right after. The two must stay paired, or the pose stack is left unbalanced for later layers.
 */
package com.dornetor.mod.client.hud;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Le nom de l'objet sélectionné et le message d'overlay sont remontés au-dessus du HUD du mod.
 * Le HUD natif ne le permet pas : on translate ces calques (push/pop autour de leur rendu).
 */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class SelectedItemNameShift {

    private SelectedItemNameShift() {}

    private static boolean pushed;

    /** Y du nom de slot : position vanilla, remontée au besoin au-dessus du HUD du mod. */
    private static int nameTop(GuiGraphics g) {
        Minecraft mc = Minecraft.getInstance();
        // The base name position is guiHeight - 59, lowered by 14 when the player cannot be hurt.
        // It is capped at a 9-pixel line plus 3 pixels above the HUD top. With height 240 and HUD
        // top 200, 181 stays below 188, so the shift is 0.
        int y = g.guiHeight() - 59;
        if (mc.gameMode != null && !mc.gameMode.canHurtPlayer()) y += 14;
        int top = HudRenderer.topGui(g.guiWidth(), g.guiHeight());
        return Math.min(y, top - 3 - 9);
    }

    @SubscribeEvent
    public static void pre(RenderGuiLayerEvent.Pre event) {
        GuiGraphics g = event.getGuiGraphics();
        int shift;
        if (event.getName().equals(VanillaGuiLayers.SELECTED_ITEM_NAME)) {
            Minecraft mc = Minecraft.getInstance();
            int y = g.guiHeight() - 59;
            if (mc.gameMode != null && !mc.gameMode.canHurtPlayer()) y += 14;
            shift = nameTop(g) - y;
        } else if (event.getName().equals(VanillaGuiLayers.OVERLAY_MESSAGE)) {
            // The message baseline is guiHeight - 63, and it keeps 3 pixels above the name. min(0,
            // …) allows only upward moves.
            shift = Math.min(0, nameTop(g) - 3 - (g.guiHeight() - 63));
        } else return;
        // A zero shift pushes nothing, so pushed stays false and post leaves the pose alone.
        if (shift == 0) return;
        g.pose().pushPose();
        g.pose().translate(0f, shift, 0f);
        pushed = true;
    }

    @SubscribeEvent
    public static void post(RenderGuiLayerEvent.Post event) {
        // The pushed flag ensures a pop only ever matches a push made in pre.
        if (!pushed) return;
        if (!event.getName().equals(VanillaGuiLayers.SELECTED_ITEM_NAME)
                && !event.getName().equals(VanillaGuiLayers.OVERLAY_MESSAGE)) return;
        event.getGuiGraphics().pose().popPose();
        pushed = false;
    }
}

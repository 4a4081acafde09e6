/*
 * Adds item icons to chat in two ways. draw walks a formatted line, adding up each codepoint's
 * width to get its x offset, and paints a scaled item wherever the private-use marker carries a
 * show-item hover. Separately, hovered flags an item link under the mouse, each ChatScreen frame
 * resets the flag, and onGather uses it once to inject a Data component that Client draws as an
 * icon beside the tooltip text.
 */
package com.dornetor.mod.client.chat;

import com.mojang.datafixers.util.Either;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

public final class ChatItemIcon {

    private ChatItemIcon() {}

    /**
     * Scale applied to the 16-pixel item render, giving about 10 pixels.
     */
    private static final float ICON = 0.625f; // ~10px

    /** Dessine un mini-item à l'emplacement de chaque codepoint PUA portant un lien d'objet. */
    public static void draw(GuiGraphics g, Font font, FormattedCharSequence seq, int x, int y) {
        List<Object[]> found = new ArrayList<>();
        float[] cx = {0};
        seq.accept((index, style, cp) -> {
            if (cp == 0xE2FF) {
                ItemStack st = stackOf(style);
                // The x stored is the marker's left edge, taken before its own width is added.
                if (st != null) found.add(new Object[]{cx[0], st});
            }
            cx[0] += font.getSplitter().stringWidth(FormattedCharSequence.codepoint(cp, style));
            return true;
        });
        for (Object[] f : found) {
            g.pose().pushPose();
            g.pose().translate(x + (float) f[0], y - 1.5f, 0);
            g.pose().scale(ICON, ICON, 1f);
            g.renderItem((ItemStack) f[1], 0, 0);
            g.pose().popPose();
        }
    }

    /** Retrouve l'ItemStack derrière un style (hover « Montrer un objet »). */
    static ItemStack stackOf(Style style) {
        HoverEvent he = style == null ? null : style.getHoverEvent();
        if (he == null || he.getAction() != HoverEvent.Action.SHOW_ITEM) return null;
        HoverEvent.ItemStackInfo info = he.getValue(HoverEvent.Action.SHOW_ITEM);
        return info == null ? null : info.getItemStack();
    }

    /** Vrai si un lien d'objet du chat est survolé pendant la frame en cours. */
    private static boolean chatHover;

    public static void hovered(Style style) { if (stackOf(style) != null) chatHover = true; }

    /** Au début de chaque frame de ChatScreen : réinitialise le survol. */
    public static void onScreenRender(ScreenEvent.Render.Pre e) {
        if (e.getScreen() instanceof ChatScreen) chatHover = false;
    }

    /** Tooltip de l'objet au survol d'un lien : on y injecte l'icône de l'objet. */
    public static void onGather(RenderTooltipEvent.GatherComponents e) {
        if (!chatHover || e.getItemStack().isEmpty()
                || !(Minecraft.getInstance().screen instanceof ChatScreen)) return;
        // Cleared so the icon is injected only once per hover.
        chatHover = false;
        Font font = Minecraft.getInstance().font;
        int w = 0;
        // w ends as the widest existing line: text is measured by the font, components by their
        // client width.
        for (var el : e.getTooltipElements()) {
            w = Math.max(w, el.map(font::width,
                    c -> ClientTooltipComponent.create(c).getWidth(font)));
        }
        var els = e.getTooltipElements();
        // Inserted at index 1, right after the first line, or at 0 when the list is empty.
        els.add(Math.min(1, els.size()), Either.right(new Data(e.getItemStack(), w)));
    }

    public record Data(ItemStack stack, int width) implements TooltipComponent {}

    /** Dessine l'ICÔNE vanilla de l'item directement après le texte du tooltip (pas au bord droit). */
    public static final class Client implements ClientTooltipComponent {
        private final Data d;
        public Client(Data d) { this.d = d; }
        /**
         * Zero height keeps the tooltip from growing; the icon is drawn 13 pixels up, beside the
         * preceding line.
         */
        @Override public int getHeight() { return 0; }
        /**
         * 22 extra pixels hold the 5-pixel gap and the 16-pixel icon: with a widest line of 80,
         * the width becomes 102 and the icon starts at x+85.
         */
        @Override public int getWidth(Font font) { return d.width() + 22; }
        public void renderImage(Font font, int x, int y, GuiGraphics g) {
            g.renderItem(d.stack(), x + d.width() + 5, y - 13);
        }
    }
}

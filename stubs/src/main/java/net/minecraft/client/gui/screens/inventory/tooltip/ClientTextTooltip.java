// Stand-in for Minecraft (net.minecraft.client.gui.screens.inventory.tooltip.ClientTextTooltip): holds only what this
// mod calls (the text lines ClientHooks.gatherTooltipComponents builds).
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.util.FormattedCharSequence;

/** One line of tooltip text. */
public class ClientTextTooltip implements ClientTooltipComponent {
    private final FormattedCharSequence text;

    public ClientTextTooltip(FormattedCharSequence text) {
        this.text = text;
    }

    @Override
    public int getWidth(Font font) {
        return font.width(text);
    }

    @Override
    public int getHeight() {
        return 10;
    }
}

// Stand-in for NeoForge (net.neoforged.neoforge.client.ClientHooks): holds only what this mod calls.
package net.neoforged.neoforge.client;

import com.mojang.datafixers.util.Either;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTextTooltip;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class ClientHooks {
    private ClientHooks() {
    }

    /**
     * The components an item tooltip is drawn from: the text lines, with the item's image after the first
     * line, as changed by RenderTooltipEvent.GatherComponents listeners. Cancelling the event gives none.
     */
    public static List<ClientTooltipComponent> gatherTooltipComponents(ItemStack stack,
            List<? extends FormattedText> textElements, Optional<TooltipComponent> itemComponent, int mouseX,
            int screenWidth, int screenHeight, Font font) {
        // Unlike NeoForge, which wraps text lines that would run past the screen edge using the
        // font, mouse position and screen size, this stub ignores mouseX, screenWidth,
        // screenHeight and font. It turns each text line into exactly one component and never
        // wraps.
        List<Either<FormattedText, TooltipComponent>> elements = new ArrayList<>();
        for (FormattedText text : textElements) elements.add(Either.left(text));
        itemComponent.ifPresent(c -> elements.add(Math.min(1, elements.size()), Either.right(c)));
        RenderTooltipEvent.GatherComponents event = new RenderTooltipEvent.GatherComponents(stack, elements);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return List.of();
        List<ClientTooltipComponent> out = new ArrayList<>();
        for (Either<FormattedText, TooltipComponent> e : event.getTooltipElements())
            out.add(e.map(text -> new ClientTextTooltip(visualOrder(text)), ClientTooltipComponent::create));
        return out;
    }

    private static FormattedCharSequence visualOrder(FormattedText text) {
        return text instanceof Component c ? c.getVisualOrderText()
                : FormattedCharSequence.forward(text.getString(), Style.EMPTY);
    }
}

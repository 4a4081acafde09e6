// Stand-in for Minecraft (net.minecraft.client.gui.Gui): holds only what this mod calls.
// The in-game HUD: keeps the chat box and the action-bar line, and draws them between RenderGuiEvent.Pre and Post.
package net.minecraft.client.gui;

import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Gui {
    private final Minecraft minecraft;
    private final ChatComponent chat = new ChatComponent();
    private Component overlayMessage;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public ChatComponent getChat() {
        return chat;
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        this.overlayMessage = message;
    }

    public Component getOverlayMessage() {
        return overlayMessage;
    }

    /** Draws the HUD: the mod's overlays listen to RenderGuiEvent; the action bar and last chat lines are drawn here. */
    public void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        if (NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(guiGraphics, deltaTracker)).isCanceled()) {
            return;
        }
        if (!minecraft.options.hideGui) {
            Font font = minecraft.font;
            if (overlayMessage != null) {
                guiGraphics.drawCenteredString(font, overlayMessage, guiGraphics.guiWidth() / 2, guiGraphics.guiHeight() - 68, 0xFFFFFFFF);
            }
            List<Component> lines = chat.getMessages();
            int y = guiGraphics.guiHeight() - 48;
            for (int i = lines.size() - 1; i >= Math.max(0, lines.size() - 10); i--) {
                guiGraphics.drawString(font, lines.get(i), 2, y, 0xFFFFFFFF);
                y -= font.lineHeight;
            }
        }
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(guiGraphics, deltaTracker));
    }
}

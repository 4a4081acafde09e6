// Stand-in for Minecraft (net.minecraft.client.gui.Gui): holds only what this mod calls.
// The in-game HUD: keeps the chat box and the action-bar line, and draws them between RenderGuiEvent.Pre and Post.
// The game's named layers are drawn in order, each between RenderGuiLayerEvent.Pre (which may skip it) and Post;
// only the action bar and the chat draw text here, the others are sprites and draw nothing.
package net.minecraft.client.gui;

import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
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

    /** Draws the HUD: the game's layers in order, then the mod's overlays that listen to RenderGuiEvent.Post. */
    public void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        if (NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(guiGraphics, deltaTracker)).isCanceled()) {
            return;
        }
        if (!minecraft.options.hideGui) {
            Font font = minecraft.font;
            for (ResourceLocation name : List.of(VanillaGuiLayers.CROSSHAIR, VanillaGuiLayers.HOTBAR,
                    VanillaGuiLayers.EXPERIENCE_BAR, VanillaGuiLayers.PLAYER_HEALTH, VanillaGuiLayers.ARMOR_LEVEL,
                    VanillaGuiLayers.FOOD_LEVEL, VanillaGuiLayers.VEHICLE_HEALTH, VanillaGuiLayers.AIR_LEVEL,
                    VanillaGuiLayers.EXPERIENCE_LEVEL, VanillaGuiLayers.SELECTED_ITEM_NAME, VanillaGuiLayers.EFFECTS)) {
                layer(name, guiGraphics, deltaTracker, () -> { });
            }
            layer(VanillaGuiLayers.OVERLAY_MESSAGE, guiGraphics, deltaTracker, () -> {
                if (overlayMessage != null) {
                    guiGraphics.drawCenteredString(font, overlayMessage, guiGraphics.guiWidth() / 2, guiGraphics.guiHeight() - 68, 0xFFFFFFFF);
                }
            });
            layer(VanillaGuiLayers.CHAT, guiGraphics, deltaTracker, () -> {
                List<Component> lines = chat.getMessages();
                int y = guiGraphics.guiHeight() - 48;
                for (int i = lines.size() - 1; i >= Math.max(0, lines.size() - 10); i--) {
                    guiGraphics.drawString(font, lines.get(i), 2, y, 0xFFFFFFFF);
                    y -= font.lineHeight;
                }
            });
        }
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(guiGraphics, deltaTracker));
    }

    /** One named layer: skipped when its Pre event is cancelled. */
    private static void layer(ResourceLocation name, GuiGraphics guiGraphics, DeltaTracker deltaTracker, Runnable draw) {
        if (NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(guiGraphics, deltaTracker, name)).isCanceled()) {
            return;
        }
        draw.run();
        NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(guiGraphics, deltaTracker, name));
    }
}

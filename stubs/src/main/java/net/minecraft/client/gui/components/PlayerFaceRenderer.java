// Stand-in for Minecraft (net.minecraft.client.gui.components.PlayerFaceRenderer): holds only what this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

public class PlayerFaceRenderer {
    public static void draw(GuiGraphics guiGraphics, PlayerSkin skin, int x, int y, int size) {
        draw(guiGraphics, skin.texture(), x, y, size);
    }

    /** Blits the face and hat layer of the skin texture (nothing is drawn in this stand-in). */
    public static void draw(GuiGraphics guiGraphics, ResourceLocation skinTexture, int x, int y, int size) {
        guiGraphics.blit(skinTexture, x, y, size, size, 8.0F, 8.0F, 8, 8, 64, 64);
        guiGraphics.blit(skinTexture, x, y, size, size, 40.0F, 8.0F, 8, 8, 64, 64);
    }
}

// Stand-in for Minecraft (net.minecraft.client.gui.GuiGraphics): holds only what this mod calls.
// Nothing is drawn: the text it is asked to draw is recorded (with its position), the rest does nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

public class GuiGraphics {
    /** One piece of text drawn: where it landed on the gui (pose applied) and its colour. */
    public record DrawnText(String text, int x, int y, int color) {
    }

    /** One scissor rectangle applied: the corners given, moved by the pose as the game does. */
    public record Scissor(int minX, int minY, int maxX, int maxY) {
    }

    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    private final List<DrawnText> drawnText = new ArrayList<>();
    private final List<Scissor> scissors = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    /** The text drawn so far, in drawing order. */
    public List<DrawnText> drawnText() {
        return drawnText;
    }

    /** The scissor rectangles applied so far, in order. */
    public List<Scissor> scissors() {
        return scissors;
    }

    private int record(Font font, String text, float x, float y, int color, boolean shadow) {
        Vector3f at = pose.last().pose().transformPosition(x, y, 0, new Vector3f());
        drawnText.add(new DrawnText(text, Math.round(at.x), Math.round(at.y), color));
        return (int) x + font.width(text) + (shadow ? 1 : 0);
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public void flush() {
    }

    /**
     * The colour multiplier is ignored here, so recorded text keeps the colour it was drawn with;
     * in the game it tints what is drawn after it.
     */
    public void setColor(float red, float green, float blue, float alpha) {
    }

    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        Vector3f min = pose.last().pose().transformPosition(minX, minY, 0, new Vector3f());
        Vector3f max = pose.last().pose().transformPosition(maxX, maxY, 0, new Vector3f());
        int left = (int) Math.floor(min.x), top = (int) Math.floor(min.y);
        scissors.add(new Scissor(left, top, left + (int) Math.floor(max.x - min.x), top + (int) Math.floor(max.y - min.y)));
    }

    public void disableScissor() {
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return text == null ? 0 : record(font, text, x, y, color, dropShadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return record(font, Font.plain(text), x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return record(font, Font.plain(text), x, y, color, dropShadow);
    }

    public int drawString(Font font, String text, float x, float y, int color, boolean dropShadow) {
        return text == null ? 0 : record(font, text, x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, float x, float y, int color, boolean dropShadow) {
        return record(font, Font.plain(text), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        // Only the text is recorded, at the game's starting offset of 12 right and 12 up; the game
        // also draws the tooltip's background and moves the box to keep it on the screen, which
        // this stub does not.
        drawString(font, text, mouseX + 12, mouseY - 12, 0xFFFFFFFF);
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
        int y = mouseY - 12;
        for (FormattedCharSequence line : lines) {
            drawString(font, line, mouseX + 12, y, 0xFFFFFFFF);
            y += 10;
        }
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        int y = mouseY - 12;
        for (Component line : lines) {
            drawString(font, line, mouseX + 12, y, 0xFFFFFFFF);
            y += 10;
        }
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void fillGradient(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {
    }

    public void hLine(int minX, int maxX, int y, int color) {
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
    }

    public void blit(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite) {
    }

    public void blit(ResourceLocation atlas, int x, int y, float uOffset, float vOffset, int width, int height,
            int textureWidth, int textureHeight) {
    }

    public void blit(ResourceLocation atlas, int x, int y, int blitOffset, float uOffset, float vOffset, int width,
            int height, int textureWidth, int textureHeight) {
    }

    public void blit(ResourceLocation atlas, int x, int y, int width, int height, float uOffset, float vOffset,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
    }

    public void renderItem(ItemStack stack, int x, int y) {
    }

    /**
     * The game draws the stack count, durability bar and cooldown here, but this stub records
     * nothing for them.
     */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String text) {
        if (text != null) {
            drawString(font, text, x + 17 - font.width(text), y + 9, 0xFFFFFFFF, true);
        }
    }

    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        renderComponentTooltip(font, Screen.getTooltipFromItem(minecraft, stack), mouseX, mouseY);
    }
}

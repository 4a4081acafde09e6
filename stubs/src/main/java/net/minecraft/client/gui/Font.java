// Stand-in for Minecraft (net.minecraft.client.gui.Font): holds only what this mod calls.
// Every character is WIDTH pixels wide and a line is 9 pixels high; drawing into a buffer does nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    public static final int WIDTH = 6;
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter(WIDTH);

    static String plain(FormattedText text) {
        return text == null ? "" : text.getString();
    }

    static String plain(FormattedCharSequence text) {
        StringBuilder sb = new StringBuilder();
        if (text != null) {
            text.accept((index, style, codePoint) -> {
                sb.appendCodePoint(codePoint);
                return true;
            });
        }
        return sb.toString();
    }

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * WIDTH;
    }

    public int width(FormattedText text) {
        return width(plain(text));
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return plainSubstrByWidth(text, maxWidth, false);
    }

    /** The longest part of the text that fits, taken from the start, or from the end when tail is set. */
    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        int n = Math.max(0, Math.min(text.length(), maxWidth / WIDTH));
        return tail ? text.substring(text.length() - n) : text.substring(0, n);
    }

    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        return FormattedText.of(plainSubstrByWidth(plain(text), maxWidth));
    }

    /** Word-wraps the text to lines no wider than maxWidth. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (FormattedText line : splitter.splitLines(plain(text), maxWidth, Style.EMPTY)) {
            out.add(FormattedCharSequence.forward(line.getString(), Style.EMPTY));
        }
        return out;
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    /** Text drawn in the world (by a pose, not on the gui), with the point its pose puts it at. */
    public record WorldText(String text, org.joml.Vector4f at) {
    }

    private List<WorldText> worldText;

    /** While the world is drawn, the text drawn by a pose is kept there (null stops keeping it). */
    public void keepWorldText(List<WorldText> into) {
        this.worldText = into;
    }

    private void kept(String text, float x, float y, Matrix4f pose) {
        if (worldText != null && !text.isBlank()) worldText.add(new WorldText(text, pose.transform(new org.joml.Vector4f(x, y, 0, 1))));
    }

    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        kept(text, x, y, pose);
        return (int) x + width(text) + (dropShadow ? 1 : 0);
    }

    public int drawInBatch(Component text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        kept(text.getString(), x, y, pose);
        return (int) x + width(text) + (dropShadow ? 1 : 0);
    }

    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        kept(plain(text), x, y, pose);
        return (int) x + width(text) + (dropShadow ? 1 : 0);
    }

    public void drawInBatch8xOutline(FormattedCharSequence text, float x, float y, int color, int outlineColor,
            Matrix4f pose, MultiBufferSource buffers, int packedLight) {
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET;
    }
}

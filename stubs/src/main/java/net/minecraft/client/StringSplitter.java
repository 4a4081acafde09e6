// Stand-in for Minecraft (net.minecraft.client.StringSplitter): holds only what this mod calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class StringSplitter {
    /**
     * Each code point counts as charWidth pixels here, while the game measures each glyph by its
     * own width. So widths, the style under a pixel and line cuts all follow this fixed grid.
     */
    private final int charWidth;

    public StringSplitter(int charWidth) {
        this.charWidth = charWidth;
    }

    public float stringWidth(FormattedCharSequence text) {
        int[] n = {0};
        text.accept((index, style, codePoint) -> {
            n[0]++;
            return true;
        });
        return n[0] * charWidth;
    }

    /** The style of the character under the given pixel offset, or null past the end. */
    public Style componentStyleAtWidth(FormattedCharSequence text, int width) {
        Style[] found = {null};
        int[] x = {0};
        text.accept((index, style, codePoint) -> {
            x[0] += charWidth;
            if (x[0] > width) {
                found[0] = style;
                return false;
            }
            return true;
        });
        return found[0];
    }

    /** Cuts the text at line breaks, then between words, so no line is wider than maxWidth. */
    public List<FormattedText> splitLines(String text, int maxWidth, Style style) {
        int perLine = Math.max(1, maxWidth / charWidth);
        List<FormattedText> out = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                while (word.length() > perLine) {
                    if (!line.isEmpty()) {
                        out.add(FormattedText.of(line.toString(), style));
                        line.setLength(0);
                    }
                    out.add(FormattedText.of(word.substring(0, perLine), style));
                    word = word.substring(perLine);
                }
                if (!line.isEmpty() && line.length() + 1 + word.length() > perLine) {
                    out.add(FormattedText.of(line.toString(), style));
                    line.setLength(0);
                } else if (!line.isEmpty()) {
                    line.append(' ');
                }
                line.append(word);
            }
            out.add(FormattedText.of(line.toString(), style));
        }
        return out;
    }
}

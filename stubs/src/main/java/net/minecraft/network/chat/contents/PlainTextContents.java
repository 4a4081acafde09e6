// Stand-in for Minecraft (net.minecraft.network.chat.contents.PlainTextContents): a literal text part.
package net.minecraft.network.chat.contents;

import java.util.Optional;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public record PlainTextContents(String text) implements ComponentContents {
    public static final PlainTextContents EMPTY = new PlainTextContents("");

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> c) { return c.accept(text); }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> c, Style s) { return c.accept(s, text); }
}

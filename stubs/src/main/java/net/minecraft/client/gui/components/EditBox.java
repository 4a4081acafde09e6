// Stand-in for Minecraft (net.minecraft.client.gui.components.EditBox): holds only what this mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private boolean bordered = true;
    private boolean isEditable = true;
    private int textColor = 0xE0E0E0;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = s -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    /** Takes the text if the filter accepts it, cut to the maximum length, and tells the responder. */
    public void setValue(String text) {
        if (filter.test(text)) {
            value = text.length() > maxLength ? text.substring(0, maxLength) : text;
            cursorPos = value.length();
            onValueChange(value);
        }
    }

    private void onValueChange(String newValue) {
        if (responder != null) {
            responder.accept(newValue);
        }
    }

    public void insertText(String text) {
        String room = text.substring(0, Math.min(text.length(), maxLength - value.length()));
        String next = value.substring(0, cursorPos) + room + value.substring(cursorPos);
        if (filter.test(next)) {
            value = next;
            cursorPos += room.length();
            onValueChange(value);
        }
    }

    private void deleteChars(int count) {
        int from = Math.max(0, Math.min(cursorPos, cursorPos + count));
        int to = Math.min(value.length(), Math.max(cursorPos, cursorPos + count));
        if (from == to) {
            return;
        }
        String next = value.substring(0, from) + value.substring(to);
        if (filter.test(next)) {
            value = next;
            cursorPos = from;
            onValueChange(value);
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setMaxLength(int length) {
        this.maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursorPos = Math.min(cursorPos, length);
            onValueChange(value);
        }
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setEditable(boolean editable) {
        this.isEditable = editable;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void moveCursorToStart(boolean select) {
        // The select flag is ignored because this stub keeps no selection; in the game it extends
        // the selection to the new cursor position.
        cursorPos = 0;
    }

    public void moveCursorToEnd(boolean select) {
        cursorPos = value.length();
    }

    public boolean canConsumeInput() {
        return isVisible() && isFocused() && isEditable;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        if (codePoint >= ' ' && codePoint != 127 && codePoint != '§') {
            insertText(Character.toString(codePoint));
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        // Modifiers are ignored: the game also handles select-all, copy, cut, paste and
        // word-by-word moves and deletes with Ctrl and Shift, which this stub does not.
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> deleteChars(-1);
            case GLFW.GLFW_KEY_DELETE -> deleteChars(1);
            case GLFW.GLFW_KEY_LEFT -> cursorPos = Math.max(0, cursorPos - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursorPos = Math.min(value.length(), cursorPos + 1);
            case GLFW.GLFW_KEY_HOME -> moveCursorToStart(false);
            case GLFW.GLFW_KEY_END -> moveCursorToEnd(false);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** A click inside puts the cursor under the pointer. */
    @Override
    public void onClick(double mouseX, double mouseY) {
        int inset = bordered ? 4 : 0;
        int col = (int) ((mouseX - getX() - inset) / Font.WIDTH);
        cursorPos = Math.max(0, Math.min(value.length(), col));
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int inset = bordered ? 4 : 0;
        int ty = bordered ? getY() + (height - 8) / 2 : getY();
        // Only the text or the hint is recorded; the game also draws the border, the blinking
        // cursor and the selection, and shows only the part of the value that fits the box.
        if (value.isEmpty() && hint != null && !isFocused()) {
            guiGraphics.drawString(font, hint, getX() + inset, ty, 0xFF707070);
        } else {
            guiGraphics.drawString(font, value, getX() + inset, ty, textColor | 0xFF000000);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
    }
}

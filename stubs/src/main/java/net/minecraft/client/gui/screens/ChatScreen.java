// Stand-in for Minecraft (net.minecraft.client.gui.screens.ChatScreen): holds only what this mod calls.
// Enter sends the line: "/..." as a command, anything else as chat.
// The mod's mixin ChatScreenAccessor is applied here by hand (no mixin runs in the stand-in).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class ChatScreen extends Screen implements com.dornetor.mod.mixin.ChatScreenAccessor {
    protected EditBox input;
    private final String initial;

    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
    }

    @Override
    protected void init() {
        input = new EditBox(font, 4, height - 12, width - 4, 12, Component.translatable("chat.editBox"));
        input.setMaxLength(256);
        input.setBordered(false);
        input.setValue(initial);
        addRenderableWidget(input);
        setInitialFocus(input);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            handleChatInput(input.getValue(), true);
            minecraft.setScreen(null);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    protected void insertText(String text, boolean override) {
        if (override) {
            input.setValue(text);
        } else {
            input.insertText(text);
        }
    }

    @Override
    public void foxdeathmod$insertText(String text, boolean override) {
        insertText(text, override);
    }

    @Override
    public EditBox foxdeathmod$input() {
        return input;
    }

    /**
     * addToRecentChat is ignored in this stub; when it is true, the game's chat screen adds the
     * message to the recent chat history.
     */
    public void handleChatInput(String message, boolean addToRecentChat) {
        String s = message.trim();
        if (s.isEmpty() || minecraft.player == null) {
            return;
        }
        if (s.startsWith("/")) {
            minecraft.player.connection.sendCommand(s.substring(1));
        } else {
            minecraft.player.connection.sendChat(s);
        }
    }
}

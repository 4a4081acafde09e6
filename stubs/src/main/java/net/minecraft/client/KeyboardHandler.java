// Stand-in for Minecraft (net.minecraft.client.KeyboardHandler): holds only what this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
    private final Minecraft minecraft;
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * A key event as GLFW reports it (action 1 press, 0 release, 2 repeat): an open screen gets it
     * first and keeps it if it handles it; a release lets go of the key mappings bound to the key;
     * with no screen open a press clicks them, and Escape pauses.
     */
    public void keyPress(long window, int key, int scancode, int action, int modifiers) {
        if (action != GLFW.GLFW_REPEAT) {
            InputConstants.setKeyDown(window, key, action == GLFW.GLFW_PRESS);
        }
        Screen screen = minecraft.screen;
        if (screen != null) {
            boolean handled = action == GLFW.GLFW_RELEASE
                    ? screen.keyReleased(key, scancode, modifiers)
                    : screen.keyPressed(key, scancode, modifiers);
            if (handled) {
                return;
            }
        }
        InputConstants.Key k = InputConstants.getKey(key, scancode);
        if (action == GLFW.GLFW_RELEASE) {
            KeyMapping.set(k, false);
        } else if (minecraft.screen == null) {
            if (action == GLFW.GLFW_PRESS && key == GLFW.GLFW_KEY_ESCAPE) {
                minecraft.pauseGame(false);
            } else {
                KeyMapping.set(k, true);
                if (action == GLFW.GLFW_PRESS) {
                    KeyMapping.click(k);
                }
            }
        }
        NeoForge.EVENT_BUS.post(new InputEvent.Key(key, scancode, action, modifiers));
    }

    /** A typed character; reaches the open screen. */
    public void charTyped(long window, int codepoint, int modifiers) {
        Screen screen = minecraft.screen;
        if (screen != null && Character.isBmpCodePoint(codepoint)) {
            screen.charTyped((char) codepoint, modifiers);
        }
    }

    public void setClipboard(String text) {
        this.clipboard = text;
    }

    public String getClipboard() {
        return clipboard;
    }
}

// Stand-in for Minecraft (net.minecraft.client.MouseHandler): holds only what this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private int activeButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    private double guiX(double x) {
        Window w = minecraft.getWindow();
        return x * w.getGuiScaledWidth() / w.getScreenWidth();
    }

    private double guiY(double y) {
        Window w = minecraft.getWindow();
        return y * w.getGuiScaledHeight() / w.getScreenHeight();
    }

    /** The pointer moved to window pixel (x, y): the screen sees the move, and a drag while a button is held. */
    public void onMove(long window, double x, double y) {
        double dx = guiX(x) - guiX(xpos);
        double dy = guiY(y) - guiY(ypos);
        xpos = x;
        ypos = y;
        Screen screen = minecraft.screen;
        if (screen != null) {
            screen.mouseMoved(guiX(x), guiY(y));
            if (activeButton != -1) {
                screen.mouseDragged(guiX(x), guiY(y), activeButton, dx, dy);
            }
        }
    }

    /**
     * A button event as GLFW reports it (action 1 press, 0 release) at the current pointer position:
     * the open screen gets it; with no screen a press clicks the key mappings bound to the button.
     */
    public void onPress(long window, int button, int action, int modifiers) {
        boolean press = action == GLFW.GLFW_PRESS;
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action)).isCanceled()) {
            return;
        }
        Screen screen = minecraft.screen;
        if (screen != null) {
            if (press) {
                activeButton = button;
                double x = guiX(xpos);
                double y = guiY(ypos);
                if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y, button)).isCanceled()) {
                    screen.mouseClicked(x, y, button);
                }
            } else {
                activeButton = -1;
                screen.mouseReleased(guiX(xpos), guiY(ypos), button);
            }
        }
        InputConstants.Key k = InputConstants.Type.MOUSE.getOrCreate(button);
        if (!press) {
            KeyMapping.set(k, false);
        } else if (screen == null) {
            KeyMapping.set(k, true);
            KeyMapping.click(k);
        }
    }

    /** A wheel turn; the screen under the pointer gets it. */
    public void onScroll(long window, double xOffset, double yOffset) {
        Screen screen = minecraft.screen;
        if (screen != null) {
            double x = guiX(xpos);
            double y = guiY(ypos);
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(screen, x, y, xOffset, yOffset)).isCanceled()) {
                screen.mouseScrolled(x, y, xOffset, yOffset);
            }
        } else {
            NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(xOffset, yOffset));
        }
    }
}

// Stand-in for Minecraft (net.minecraft.client.gui.components.toasts.Toast): holds only what this mod calls.
package net.minecraft.client.gui.components.toasts;

public interface Toast {
}

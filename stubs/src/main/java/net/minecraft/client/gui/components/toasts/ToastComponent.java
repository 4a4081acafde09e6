// Stand-in for Minecraft (net.minecraft.client.gui.components.toasts.ToastComponent): holds only what this mod calls.
package net.minecraft.client.gui.components.toasts;

public class ToastComponent {
}

// Stand-in for Minecraft (net.minecraft.client.gui.components.toasts.AdvancementToast): holds only what this mod calls.
package net.minecraft.client.gui.components.toasts;

public class AdvancementToast implements net.minecraft.client.gui.components.toasts.Toast {
}

// Stand-in for Minecraft (net.minecraft.client.gui.components.toasts.TutorialToast): holds only what this mod calls.
package net.minecraft.client.gui.components.toasts;

public class TutorialToast implements net.minecraft.client.gui.components.toasts.Toast {
}

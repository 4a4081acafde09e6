// Stand-in for Minecraft (net.minecraft.client.gui.components.toasts.RecipeToast): holds only what this mod calls.
package net.minecraft.client.gui.components.toasts;

public class RecipeToast implements net.minecraft.client.gui.components.toasts.Toast {
}

// Stand-in for Minecraft (net.minecraft.client.gui.narration.NarrationElementOutput): holds only what this mod calls.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}

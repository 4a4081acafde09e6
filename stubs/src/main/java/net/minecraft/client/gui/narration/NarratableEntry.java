// Stand-in for Minecraft (net.minecraft.client.gui.narration.NarratableEntry): holds only what this mod calls.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}

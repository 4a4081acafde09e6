// Stand-in for Minecraft (net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent): holds only what this mod calls.
package net.minecraft.client.gui.screens.inventory.tooltip;

public interface ClientTooltipComponent {
}

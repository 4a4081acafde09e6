// Stand-in for Minecraft (net.minecraft.world.inventory.tooltip.TooltipComponent): holds only what this mod calls.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}

// Stand-in for Minecraft (net.minecraft.world.item.component/DyedItemColor): holds only what this mod calls.
package net.minecraft.world.item.component;

public record DyedItemColor(int rgb, boolean showInTooltip) {
}

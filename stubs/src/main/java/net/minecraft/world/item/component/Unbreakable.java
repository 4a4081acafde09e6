// Stand-in for Minecraft (net.minecraft.world.item.component/Unbreakable): holds only what this mod calls.
package net.minecraft.world.item.component;

public record Unbreakable(boolean showInTooltip) {
}

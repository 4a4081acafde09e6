// Stand-in for Minecraft (net.minecraft.world.level.block.SupportType): holds only what this mod calls.
package net.minecraft.world.level.block;

public enum SupportType {
    FULL,
    CENTER,
    RIGID
}

// Stand-in for Minecraft (net.minecraft.world.level.block.RenderShape): holds only what this mod calls.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE,
    ENTITYBLOCK_ANIMATED,
    MODEL
}

// Stand-in for Minecraft (net.minecraft.world.level.block.EntityBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public interface EntityBlock {
}

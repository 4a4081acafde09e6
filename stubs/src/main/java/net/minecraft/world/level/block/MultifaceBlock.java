// Stand-in for Minecraft (net.minecraft.world.level.block.MultifaceBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class MultifaceBlock {
}

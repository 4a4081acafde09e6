// Stand-in for Minecraft (net.minecraft.world.level.block.Blocks): holds only what this mod calls.
package net.minecraft.world.level.block;

public class Blocks {
}

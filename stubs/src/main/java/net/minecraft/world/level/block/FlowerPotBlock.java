// Stand-in for Minecraft (net.minecraft.world.level.block.FlowerPotBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class FlowerPotBlock {
}

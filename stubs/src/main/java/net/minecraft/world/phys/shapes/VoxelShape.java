// Stand-in for Minecraft (net.minecraft.world.phys.shapes.VoxelShape): holds only what this mod calls.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
}

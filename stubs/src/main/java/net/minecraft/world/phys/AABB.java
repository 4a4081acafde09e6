// Stand-in for Minecraft (net.minecraft.world.phys.AABB): holds only what this mod calls.
package net.minecraft.world.phys;

public class AABB {
}

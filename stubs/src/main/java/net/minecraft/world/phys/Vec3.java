// Stand-in for Minecraft (net.minecraft.world.phys.Vec3): holds only what this mod calls.
package net.minecraft.world.phys;

public class Vec3 {
}

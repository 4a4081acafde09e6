// Stand-in for Minecraft (net.minecraft.world.phys.EntityHitResult): holds only what this mod calls.
package net.minecraft.world.phys;

public class EntityHitResult {
}

// Stand-in for Minecraft (net.minecraft.world.entity.projectile.ProjectileUtil): holds only what this mod calls.
package net.minecraft.world.entity.projectile;

public class ProjectileUtil {
}

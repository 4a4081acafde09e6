// Stand-in for Minecraft (net.minecraft.world.entity.projectile.Projectile): holds only what this mod calls.
package net.minecraft.world.entity.projectile;

public abstract class Projectile extends net.minecraft.world.entity.Entity {
}

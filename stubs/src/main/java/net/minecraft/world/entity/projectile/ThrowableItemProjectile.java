// Stand-in for Minecraft (net.minecraft.world.entity.projectile.ThrowableItemProjectile): holds only what this mod calls.
package net.minecraft.world.entity.projectile;

public abstract class ThrowableItemProjectile extends net.minecraft.world.entity.projectile.ThrowableProjectile {
}

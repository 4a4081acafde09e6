// Stand-in for Minecraft (net.minecraft.world.entity.projectile.AbstractArrow): holds only what this mod calls.
package net.minecraft.world.entity.projectile;

public abstract class AbstractArrow extends net.minecraft.world.entity.projectile.Projectile {
    public static class Pickup {
    }
}

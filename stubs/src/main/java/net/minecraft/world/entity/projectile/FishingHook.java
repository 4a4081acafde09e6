// Stand-in for Minecraft (net.minecraft.world.entity.projectile.FishingHook): holds only what this mod calls.
package net.minecraft.world.entity.projectile;

public class FishingHook extends net.minecraft.world.entity.projectile.Projectile {
}

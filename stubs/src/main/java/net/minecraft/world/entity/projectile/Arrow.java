// Stand-in for Minecraft (net.minecraft.world.entity.projectile.Arrow): holds only what this mod calls.
package net.minecraft.world.entity.projectile;

public class Arrow extends net.minecraft.world.entity.projectile.AbstractArrow {
}

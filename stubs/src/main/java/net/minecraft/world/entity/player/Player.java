// Stand-in for Minecraft (net.minecraft.world.entity.player.Player): holds only what this mod calls.
package net.minecraft.world.entity.player;

public abstract class Player extends net.minecraft.world.entity.LivingEntity {
}

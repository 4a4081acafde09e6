// Stand-in for Minecraft (net.minecraft.world.entity.monster.Enemy): holds only what this mod calls.
package net.minecraft.world.entity.monster;

public interface Enemy {
}

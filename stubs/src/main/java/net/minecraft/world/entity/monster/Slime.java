// Stand-in for Minecraft (net.minecraft.world.entity.monster.Slime): holds only what this mod calls.
package net.minecraft.world.entity.monster;

public class Slime extends net.minecraft.world.entity.Mob {
}

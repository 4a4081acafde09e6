// Stand-in for Minecraft (net.minecraft.world.entity.monster.ElderGuardian): holds only what this mod calls.
package net.minecraft.world.entity.monster;

public class ElderGuardian {
}

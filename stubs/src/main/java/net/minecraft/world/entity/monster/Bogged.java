// Stand-in for Minecraft (net.minecraft.world.entity.monster.Bogged): holds only what this mod calls.
package net.minecraft.world.entity.monster;

public class Bogged {
}

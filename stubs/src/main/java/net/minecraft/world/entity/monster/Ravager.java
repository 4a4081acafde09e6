// Stand-in for Minecraft (net.minecraft.world.entity.monster.Ravager): holds only what this mod calls.
package net.minecraft.world.entity.monster;

public class Ravager {
}

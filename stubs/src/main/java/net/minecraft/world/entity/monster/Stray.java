// Stand-in for Minecraft (net.minecraft.world.entity.monster.Stray): holds only what this mod calls.
package net.minecraft.world.entity.monster;

public class Stray {
}

// Stand-in for Minecraft (net.minecraft.world.entity.monster.breeze.Breeze): holds only what this mod calls.
package net.minecraft.world.entity.monster.breeze;

public class Breeze {
}

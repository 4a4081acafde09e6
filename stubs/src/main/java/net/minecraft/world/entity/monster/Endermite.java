// Stand-in for Minecraft (net.minecraft.world.entity.monster.Endermite): holds only what this mod calls.
package net.minecraft.world.entity.monster;

public class Endermite {
}

// Stand-in for Minecraft (net.minecraft.world.entity.monster.Vindicator): holds only what this mod calls.
package net.minecraft.world.entity.monster;

public class Vindicator {
}

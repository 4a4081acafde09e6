// Stand-in for Minecraft (net.minecraft.world.entity.monster.Phantom): holds only what this mod calls.
package net.minecraft.world.entity.monster;

public class Phantom {
}

// Stand-in for Minecraft (net.minecraft.world.entity.monster.Husk): holds only what this mod calls.
package net.minecraft.world.entity.monster;

public class Husk {
}

// Stand-in for Minecraft (net.minecraft.world.entity.monster.Silverfish): holds only what this mod calls.
package net.minecraft.world.entity.monster;

public class Silverfish {
}

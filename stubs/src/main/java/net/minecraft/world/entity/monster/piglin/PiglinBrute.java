// Stand-in for Minecraft (net.minecraft.world.entity.monster.piglin.PiglinBrute): holds only what this mod calls.
package net.minecraft.world.entity.monster.piglin;

public class PiglinBrute {
}

// Stand-in for Minecraft (net.minecraft.world.entity.monster.hoglin.Hoglin): holds only what this mod calls.
package net.minecraft.world.entity.monster.hoglin;

public class Hoglin {
}

// Stand-in for Minecraft (net.minecraft.world.entity.monster.Guardian): holds only what this mod calls.
package net.minecraft.world.entity.monster;

public class Guardian {
}

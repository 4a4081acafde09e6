// Stand-in for Minecraft (net.minecraft.world.entity.animal.Chicken): holds only what this mod calls.
package net.minecraft.world.entity.animal;

public class Chicken extends net.minecraft.world.entity.animal.Animal {
}

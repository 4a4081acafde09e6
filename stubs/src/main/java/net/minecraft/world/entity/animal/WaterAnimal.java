// Stand-in for Minecraft (net.minecraft.world.entity.animal.WaterAnimal): holds only what this mod calls.
package net.minecraft.world.entity.animal;

public abstract class WaterAnimal extends net.minecraft.world.entity.PathfinderMob {
}

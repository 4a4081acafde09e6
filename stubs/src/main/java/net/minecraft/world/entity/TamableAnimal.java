// Stand-in for Minecraft (net.minecraft.world.entity.TamableAnimal): holds only what this mod calls.
package net.minecraft.world.entity;

public abstract class TamableAnimal extends net.minecraft.world.entity.animal.Animal implements net.minecraft.world.entity.OwnableEntity {
}

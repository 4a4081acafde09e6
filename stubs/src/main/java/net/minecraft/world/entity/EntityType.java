// Stand-in for Minecraft (net.minecraft.world.entity.EntityType): holds only what this mod calls.
package net.minecraft.world.entity;

public class EntityType<T extends net.minecraft.world.entity.Entity> {
}

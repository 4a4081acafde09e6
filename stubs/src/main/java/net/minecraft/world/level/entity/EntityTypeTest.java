// Stand-in for Minecraft (net.minecraft.world.level.entity.EntityTypeTest): holds only what this mod calls.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
}

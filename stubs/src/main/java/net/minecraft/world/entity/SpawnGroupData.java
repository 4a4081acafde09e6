// Stand-in for Minecraft (net.minecraft.world.entity.SpawnGroupData): holds only what this mod calls.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}

// Stand-in for Minecraft (net.minecraft.world.entity.SpawnPlacementType): holds only what this mod calls.
package net.minecraft.world.entity;

public interface SpawnPlacementType {
}

// Stand-in for Minecraft (net.minecraft.world.entity.SpawnPlacementTypes): holds only what this mod calls.
package net.minecraft.world.entity;

public class SpawnPlacementTypes {
}

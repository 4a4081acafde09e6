// Stand-in for Minecraft (net.minecraft.world.entity.SpawnPlacementTypes): holds only what this mod calls.
package net.minecraft.world.entity;

/**
 * Bare named constants; the game's check spawn positions.
 */
public class SpawnPlacementTypes {
    public static final SpawnPlacementType ON_GROUND = new Named("on_ground");
    public static final SpawnPlacementType IN_WATER = new Named("in_water");
    public static final SpawnPlacementType IN_LAVA = new Named("in_lava");
    public static final SpawnPlacementType NO_RESTRICTIONS = new Named("no_restrictions");

    private record Named(String name) implements SpawnPlacementType {
    }
}

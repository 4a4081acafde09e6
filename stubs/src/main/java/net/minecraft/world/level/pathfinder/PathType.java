// Stand-in for Minecraft (net.minecraft.world.level.pathfinder.PathType): holds only what this mod calls.
package net.minecraft.world.level.pathfinder;

/** What a block is to a walking mob, with the default cost of stepping on it (-1: never). */
public enum PathType {
    BLOCKED(-1.0F),
    OPEN(0.0F),
    WALKABLE(0.0F),
    WATER(8.0F),
    WATER_BORDER(8.0F),
    LAVA(-1.0F),
    DANGER_FIRE(8.0F);

    private final float malus;

    PathType(float malus) {
        this.malus = malus;
    }

    public float getMalus() {
        return malus;
    }
}

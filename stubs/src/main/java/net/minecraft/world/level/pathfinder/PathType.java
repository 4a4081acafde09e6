// Stand-in for Minecraft (net.minecraft.world.level.pathfinder.PathType): holds only what this mod calls.
package net.minecraft.world.level.pathfinder;

public enum PathType {
    ;
}

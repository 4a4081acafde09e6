// Stand-in for Minecraft (net.minecraft.world.level.pathfinder.Path): holds only what this mod calls.
package net.minecraft.world.level.pathfinder;

public class Path {
}

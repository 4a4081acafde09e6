// Stand-in for Minecraft (net.minecraft.world.level.ChunkPos): holds only what this mod calls.
package net.minecraft.world.level;

public class ChunkPos {
}

// Stand-in for Minecraft (net.minecraft.world.level.LevelAccessor): holds only what this mod calls.
package net.minecraft.world.level;

public interface LevelAccessor extends net.minecraft.world.level.LevelReader {
}

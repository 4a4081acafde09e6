// Stand-in for Minecraft (net.minecraft.world.level.ServerLevelAccessor): holds only what this mod calls.
package net.minecraft.world.level;

public interface ServerLevelAccessor extends net.minecraft.world.level.LevelAccessor {
}

// Stand-in for Minecraft (net.minecraft.world.level.LevelReader): holds only what this mod calls.
package net.minecraft.world.level;

public interface LevelReader extends net.minecraft.world.level.BlockGetter {
}

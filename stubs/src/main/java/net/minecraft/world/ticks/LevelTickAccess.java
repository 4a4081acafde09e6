// Stand-in for Minecraft (net.minecraft.world.ticks.LevelTickAccess): holds only what this mod calls.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

/** The ticks a level has scheduled for one kind (blocks or fluids). */
@FunctionalInterface
public interface LevelTickAccess<T> {
    boolean hasScheduledTick(BlockPos pos, T type);
}

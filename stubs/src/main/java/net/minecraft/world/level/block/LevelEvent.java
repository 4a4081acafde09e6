// Stand-in for Minecraft (net.minecraft.world.level.block.LevelEvent): holds only what this mod calls.
package net.minecraft.world.level.block;

public class LevelEvent {
    public static final int PARTICLES_DESTROY_BLOCK = 2001;
}

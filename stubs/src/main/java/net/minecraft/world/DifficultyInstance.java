// Stand-in for Minecraft (net.minecraft.world.DifficultyInstance): holds only what this mod calls.
package net.minecraft.world;

public class DifficultyInstance {
}

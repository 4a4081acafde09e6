// Stand-in for Minecraft (net.minecraft.world.level.lighting.LevelLightEngine): holds only what this mod calls.
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}

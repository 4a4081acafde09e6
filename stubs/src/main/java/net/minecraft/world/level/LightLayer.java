// Stand-in for Minecraft (net.minecraft.world.level.LightLayer): holds only what this mod calls.
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}

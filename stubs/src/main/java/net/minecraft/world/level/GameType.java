// Stand-in for Minecraft (net.minecraft.world.level.GameType): holds only what this mod calls.
package net.minecraft.world.level;

public enum GameType {
    ;
}

// Stand-in for Minecraft (net.minecraft.world.level.block.Rotation): holds only what this mod calls.
package net.minecraft.world.level.block;

public enum Rotation {
    ;
}

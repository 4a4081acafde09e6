// Stand-in for Minecraft (net.minecraft.world.level.block.Mirror): holds only what this mod calls.
package net.minecraft.world.level.block;

public enum Mirror {
    ;
}

// Stand-in for Minecraft (net.minecraft.world.level.BlockGetter): holds only what this mod calls.
package net.minecraft.world.level;

public interface BlockGetter {
}

// Stand-in for Minecraft (net.minecraft.core.BlockPos): holds only what this mod calls.
package net.minecraft.core;

public class BlockPos extends net.minecraft.core.Vec3i {
    public static class MutableBlockPos extends net.minecraft.core.BlockPos {
    }
}

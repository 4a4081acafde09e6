// Stand-in for Minecraft (net.minecraft.world.level.ClipContext): holds only what this mod calls.
package net.minecraft.world.level;

public class ClipContext {
    public enum Block {
        ;
    }
    public enum Fluid {
        ;
    }
}

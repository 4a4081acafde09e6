// Stand-in for Minecraft (net.minecraft.world.level.levelgen.GenerationStep): holds only what this mod calls.
package net.minecraft.world.level.levelgen;

public class GenerationStep {
    public enum Decoration {
        ;
    }
}

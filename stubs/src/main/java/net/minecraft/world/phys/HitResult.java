// Stand-in for Minecraft (net.minecraft.world.phys.HitResult): holds only what this mod calls.
package net.minecraft.world.phys;

public class HitResult {
    public enum Type {
        ;
    }
}

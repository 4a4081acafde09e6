// Stand-in for Minecraft (net.minecraft.world.level.material.MapColor): holds only what this mod calls.
package net.minecraft.world.level.material;

public class MapColor {
    public enum Brightness {
        ;
    }
}
